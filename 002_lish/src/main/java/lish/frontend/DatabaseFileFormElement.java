/*
 * Provides a text-field form element for a database file path that suggests recently used files.
 * The list is read once, in the constructor, from recentDatabaseFiles.txt in the working directory
 * and is kept in memory. Adding a file moves it to the front of that list and writes the whole
 * list back to the file. Suggestions are offered only when the list had entries at construction.
 */
package lish.frontend;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;

public class DatabaseFileFormElement extends AbstractFormElement<String> {
	
	private final List<String> recentDatabaseFiles;
	private final Frontend.Input<String> textField;
	private Path path = Paths.get("recentDatabaseFiles.txt");
	
	public DatabaseFileFormElement(String propertyName) {
		// The name is resolved to a property with Keys.getProperty and passed to the other
		// constructor.
		this(Keys.getProperty(propertyName));
	}
	
	public DatabaseFileFormElement(Property property) {
		super(property);
		
		// The text field's maximum length comes from the property's size annotation.
		int maxLength = AnnotationUtil.getSize(property);
		recentDatabaseFiles = readRecentDatabaseFiles(path);
		if (!recentDatabaseFiles.isEmpty()) {
			textField = Frontend.getInstance().createTextField(maxLength, null, new RecentDatabaseFiles(), listener());
		} else {
			textField = Frontend.getInstance().createTextField(maxLength, null, null, listener());
		}
	}
	
	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}
	
	@Override
	public void setValue(String value) {
		textField.setValue(value);
	}
	
	@Override
	public String getValue() {
		return textField.getValue();
	}

	private static List<String> readRecentDatabaseFiles(Path path) {
		File file = path.toFile();
		// A missing, unreadable or failing file gives an empty list, and only the error message is
		// printed.
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				return Files.readAllLines(path);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		return new ArrayList<>();
	}

	public String getMostRecentDatabaseFile() {
		// Returns null when no file has been used yet.
		return recentDatabaseFiles.isEmpty() ? null : recentDatabaseFiles.get(0);
	}
	
	public void addRecentDatabaseFiles(String databaseFile) {
		// Removing the file first keeps the list free of duplicates. For example, adding b to [a,
		// b, c] gives [b, a, c].
		recentDatabaseFiles.remove(databaseFile);
		recentDatabaseFiles.add(0, databaseFile);
		updateRecentDatabaseFiles();
	}
	
	public void updateRecentDatabaseFiles() {
		try {
			// Entries are joined with "\n" and written as UTF-8, one path per line, which is the
			// format readAllLines reads back.
			byte[] bytes = String.join("\n", recentDatabaseFiles).getBytes(StandardCharsets.UTF_8);
			Files.write(path, bytes );
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	private class RecentDatabaseFiles implements Frontend.Search<String> {
		@Override
		public List<String> search(String id) {
			// The typed text is ignored, so every search returns the full list.
			return recentDatabaseFiles;
		}
	}
}

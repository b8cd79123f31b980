/*
 * Form model for opening a company database: the user either names a new H2 file or picks an
 * existing one, and the model checks, previews and remembers that choice. init reads
 * recentDatabaseFiles.txt from the working directory, preselects the most recent file and probes
 * it with readExistingCompany. That probe locks the file, opens it without creating a schema,
 * reads its single Settings row and shuts the database down. The sentinel DATABASE_INVALID,
 * compared by reference, marks files that are locked elsewhere or fail to open; it drives both
 * field visibility and a validation message. After validation, getDatabaseUrl gives the H2 URL and
 * updateRecentDatabases moves the chosen file to the top of the saved list; init must run first
 * because that list is null until then.
 */
package lish;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import lish.frontend.InboxPage;
import lish.model.admin.Settings;
import lish.repository.LisheaneRepository;

import org.h2.store.fs.FilePath;
import org.minimalj.application.Application;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class LishConfiguration implements Validation {

	public enum NewOrExistingEnum {
		NEW, EXISTING;
	}
	
	public static class NewDatabaseFileUpdater implements Form.PropertyUpdater<String, String, LishConfiguration> {
		@Override
		public String update(String newName, LishConfiguration model) {
			// Example: with newDatabaseFile "/data/old.mv.db" and the name "acme", the directory
			// part "/data/" is kept, giving "/data/acme.mv.db". An empty name becomes "lish". A
			// path without a separator, including null, falls back to the documents directory.
			if (StringUtils.isEmpty(newName)) {
				newName = "lish";
			}
			if (model.newDatabaseFile != null && model.newDatabaseFile.contains(File.separator)) {
				return model.newDatabaseFile.substring(0, model.newDatabaseFile.lastIndexOf(File.separatorChar) + 1) + newName + DATABASE_POSTFIX;
			} else {
				return model.documentsDirectory + newName + DATABASE_POSTFIX;
			}
		}
	}

	public static class ExistingDatabaseFileUpdater implements Form.PropertyUpdater<String, Settings, LishConfiguration> {
		@Override
		public Settings update(String existingDatabaseFile, LishConfiguration model) {
			// Returns null for a path that is not a readable .mv.db file, DATABASE_INVALID when
			// the file cannot be locked or read, and otherwise the company settings found in it.
			return readExistingCompany(existingDatabaseFile);
		}
	}

	/**
	 * Key object used to name properties in validation messages and in getExistingCountry.
	 */
	public static final LishConfiguration $ = Keys.of(LishConfiguration.class);
	
	public static final String DATABASE_POSTFIX = ".mv.db";
	
	/**
	 * Sentinel recognised only by identity; its name is just a display value.
	 */
	private static final Settings DATABASE_INVALID = new Settings();
	static {
		DATABASE_INVALID.name = "Invalid";
	}
	
	/**
	 * Ends with a separator, so a file name can be appended directly.
	 */
	private final String documentsDirectory = InboxPage.getDocumentsDirectory().toFile().getPath() + File.separator;
	private ArrayList<String> recentDatabaseFiles = null;
	/**
	 * Relative path, resolved against the process's working directory.
	 */
	private Path path = Paths.get("recentDatabaseFiles.txt");
	
	public void init() {
		// Copied into an ArrayList because the list from readRecentDatabaseFiles is unmodifiable,
		// while updateRecentDatabases inserts and removes entries.
		recentDatabaseFiles = new ArrayList<>(readRecentDatabaseFiles(path));
		if (!recentDatabaseFiles.isEmpty()) {
			existingDatabaseFile = recentDatabaseFiles.get(0);
			existingCompany = readExistingCompany(existingDatabaseFile);
		} else {
			newOrExisting = NewOrExistingEnum.NEW;
		}
		// Starts the new-file path at the documents directory, which ends with a separator.
		// NewDatabaseFileUpdater's first result is therefore that directory plus the name and
		// postfix.
		newDatabaseFile = documentsDirectory;
	}
	
	public void refreshExistingDatabase() {
		// Re-probes only in EXISTING mode with a readable .mv.db path. A file that cannot be
		// locked becomes DATABASE_INVALID without being opened; in every other case the previous
		// value stays.
		if (newOrExisting == NewOrExistingEnum.EXISTING && validExistingDatabaseFile(existingDatabaseFile)) {
			if (canLockExistingDatabaseFile(existingDatabaseFile)) {
				existingCompany = readExistingCompany(existingDatabaseFile);
			} else {
				existingCompany = DATABASE_INVALID;
			}
		}
	}
	
	public NewOrExistingEnum newOrExisting = NewOrExistingEnum.EXISTING;
	
	@Visible("isNewCompany")
	@Size(255)
	public String newName;

	@Visible("isNewCompany")
	public Lish.LishConfigurationCountry newCountry = Lish.LishConfigurationCountry.CH;

	@Visible("isNewCompany")
	@Size(3)
	public String newCurrency = "CHF";

	@Enabled("false")
	@Visible("isExistingValidCompany")
	public Settings existingCompany;

	@Visible("isNewCompany")
	@Size(10240)
	public String newDatabaseFile;

	@Visible("!isNewCompany")
	@Size(10240)
	public String existingDatabaseFile;
	
	public boolean isExceptionWhenReadingExistingDatabaseFile() {
		if (existingCompany == DATABASE_INVALID) {
			return true;
		} else {
			return false;
		}
	}
	
	@Size(255)
	@Visible("isExistingValidCompany")
	@Enabled("false")
	public String getExistingCountry() {
		// When called on the key object $, this returns a method key for the derived property
		// existingCountry, with existingCompany passed alongside. On a real instance it maps the
		// stored country code to its display name.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "existingCountry", $.existingCompany);
		} else {
			if (existingCompany != null && existingCompany.country != null) {
				return getCountryName(existingCompany.country);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Discards the value; the country is always recomputed from existingCompany.
	 */
	public void setExistingCountry(String none) {
	}
	
	private String getCountryName(String country) {
		// A code without its own resource key gets the generic OTHER text.
		if (Resources.isAvailable("LishConfigurationCountry." + country)) {
			return Resources.getString("LishConfigurationCountry." + country);
		} else {
			return Resources.getString("LishConfigurationCountry.OTHER");
		}
	}

	public boolean isNewCompany() {
		if (newOrExisting == NewOrExistingEnum.NEW) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isExistingValidCompany() {
		// Also true while existingCompany is null, so the company fields stay visible before any
		// file has been read.
		if (newOrExisting == NewOrExistingEnum.EXISTING && existingCompany != DATABASE_INVALID) {
			return true;
		} else {
			return false;
		}
	}

	private static Settings getCompany(LisheaneRepository repository) {
		if (repository != null) {
			List<Settings> list = repository.find(Settings.class, By.all());
			// Exactly one Settings row identifies the company; zero or several rows give null.
			if (list.size() == 1) {
				return list.get(0);
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	@Override
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> validationMessages = new ArrayList<>();
		if (newOrExisting == NewOrExistingEnum.NEW) {
			Validation.validateNotEmpty(this, validationMessages, $.newName, $.newCountry, $.newCurrency);
			ValidationMessage databaseFileValidationMessage = validateDatabaseFile(newDatabaseFile);
			if (databaseFileValidationMessage != null) {
				validationMessages.add(databaseFileValidationMessage);
			}
			databaseFileValidationMessage = validateNewDatabaseFile(newDatabaseFile);
			if (databaseFileValidationMessage != null) {
				validationMessages.add(databaseFileValidationMessage);
			}
			// Example: "CHF" passes, while "chf" or "CH" fail. null is skipped here because
			// validateNotEmpty above already reports it.
			if (newCurrency != null && (newCurrency.length() != 3 || !newCurrency.toUpperCase().equals(newCurrency))) {
				validationMessages.add(Validation.createInvalidValidationMessage($.newCurrency));
			}
		} else if (newOrExisting == NewOrExistingEnum.EXISTING) {
			ValidationMessage databaseFileValidationMessage = validateDatabaseFile(existingDatabaseFile);
			if (databaseFileValidationMessage != null) {
				validationMessages.add(databaseFileValidationMessage);
			}
			databaseFileValidationMessage = validateExistingDatabaseFile(existingDatabaseFile);
			if (databaseFileValidationMessage != null) {
				validationMessages.add(databaseFileValidationMessage);
			}
			// Reported even when all path checks pass, since a readable file can still be locked
			// by another process.
			if (isExceptionWhenReadingExistingDatabaseFile()) {
				validationMessages.add(new ValidationMessage($.existingDatabaseFile, "Diese Datei wird bereits verwendet oder kann nicht gelesen werden"));
			}
		}
		return validationMessages;
	}

	private ValidationMessage validateNewDatabaseFile(String databaseFile) {
		// Checks run in order and the first failure is returned, so this method yields at most one
		// message. An existing file is refused so that a new company cannot take over another
		// database.
		if (StringUtils.isEmpty(databaseFile)) {
			return Validation.createEmptyValidationMessage($.newDatabaseFile);
		}
		if (!databaseFile.endsWith(DATABASE_POSTFIX)) {
			return new ValidationMessage($.newDatabaseFile, "Der Speicherort muss mit '" + DATABASE_POSTFIX + "' enden");
		}
		File file = new File(databaseFile);
		if (file.exists()) {
			return new ValidationMessage($.newDatabaseFile, "Dieser Speicherort existiert bereits für eine andere Firma");
		}
		return null;
	}

	private ValidationMessage validateExistingDatabaseFile(String databaseFile) {
		// Same first-failure order as for new files, except the file must already exist, be a
		// regular file and be readable.
		if (StringUtils.isEmpty(databaseFile)) {
			return Validation.createEmptyValidationMessage($.existingDatabaseFile);
		}
		if (!databaseFile.endsWith(DATABASE_POSTFIX)) {
			return new ValidationMessage($.existingDatabaseFile, "Der Speicherort muss mit '" + DATABASE_POSTFIX + "' enden");
		}
		File file = new File(databaseFile);
		if (!file.exists()) {
			return new ValidationMessage($.existingDatabaseFile, "Dieser Speicherort existiert nicht");
		}
		if (!file.isFile()) {
			return new ValidationMessage($.existingDatabaseFile, "Dieser Speicherort ist kein File");
		}
		if (!file.canRead()) {
			return new ValidationMessage($.existingDatabaseFile, "Dieser Speicherort kann nicht gelesen werden");
		}
		return null;
	}
	

	private ValidationMessage validateDatabaseFile(String databaseFile) {
		// TODO impl
		return null;
	}

	public String getAbsoluteFilePath() {
		// Precondition: the chosen path ends with DATABASE_POSTFIX, as validation requires; a
		// shorter string makes substring throw. Example: "/data/acme.mv.db" becomes "/data/acme",
		// the base name H2 expects. A bare "acme.mv.db" is resolved against the working directory.
		String databaseFile = newOrExisting == NewOrExistingEnum.NEW ? newDatabaseFile : existingDatabaseFile;
		String fileName = databaseFile.substring(0, databaseFile.length() - DATABASE_POSTFIX.length());
		if (fileName.contains(File.separator)) {
			return fileName;
		} else {
			return new File(fileName).getAbsolutePath();
		}
	}

	public String getDatabaseUrl() {
		return "jdbc:h2:" + getAbsoluteFilePath();
	}
	
	static Settings readExistingCompany(String databaseFile) {
		if (validExistingDatabaseFile(databaseFile)) {
			// The lock taken by canLockExistingDatabaseFile is released before openRepository, so
			// H2 can take the file itself. The check only rules out files that another holder has
			// locked.
			if (canLockExistingDatabaseFile(databaseFile)) {
				try {
					LisheaneRepository repository = openRepository(databaseFile);
					Settings settings = null;
					if (repository != null) {
						try {
							settings = getCompany(repository);
						} finally {
							// SHUTDOWN closes the database and releases the file before the real
							// repository opens it, also when the file holds no company tables.
							repository.plainExecute("SHUTDOWN");
							repository.closeAllConnections(); 
						}
					}
					return settings;
				} catch (Exception x) {
					x.printStackTrace();
					return DATABASE_INVALID;
				}
			} else {
				return DATABASE_INVALID;
			}
		} else {
			return null;
		}
	}
	
	private static LisheaneRepository openRepository(String databaseFile) {
		String url = "jdbc:h2:" + databaseFile.substring(0, databaseFile.length() - DATABASE_POSTFIX.length());
		DataSource dataSource = DataSourceFactory.h2DataSource(url);
		// prepareSchema does nothing here, so probing a file reads it without creating tables or
		// other objects in it.
		return new LisheaneRepository(dataSource, Application.getInstance().getEntityClasses()) {
			@Override
			protected void prepareSchema() throws SQLException {
				// skip creation of all tables, views or procedures
			}
		};
	}
	
	public static boolean validExistingDatabaseFile(String databaseFile) {
		if (!StringUtils.isEmpty(databaseFile) && databaseFile.endsWith(DATABASE_POSTFIX)) {
			File file = new File(databaseFile);
			if (!file.exists() || !file.isFile() || !file.canRead()) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}
	
	public static boolean canLockExistingDatabaseFile(String databaseFile) {
		try {
			FilePath path = FilePath.get(databaseFile);
			try (FileChannel channel = path.open("rw")) {
				// Requests an exclusive lock over the whole file; tryLock returns null when
				// another process holds one. Opening a read-only file with "rw", or a lock already
				// held in this JVM, throws and also yields false. Both the lock and the channel
				// are closed on return.
				try (FileLock lock = channel.tryLock(0, Long.MAX_VALUE, false)) {
					return lock != null;
				}
			}
		} catch (Exception x) {
			// TODO nicely report exception
			return false;
		}
	}
	
	private static List<String> readRecentDatabaseFiles(Path path) {
		File file = path.toFile();
		if (file.exists() && file.isFile() && file.canRead()) {
			try {
				List<String> recentFiles = Files.readAllLines(path);
				// Each line becomes an absolute path, and the list from toList is unmodifiable. A
				// read error prints its message and yields an empty list, which puts init into NEW
				// mode.
				return recentFiles.stream().map(recent -> new File(recent).getAbsolutePath()).toList();
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
		return List.of();
	}
	
	public void updateRecentDatabases(String databaseFile) {
		// Moves the file to the front without duplicating it: choosing b in [a, b, c] gives [b, a,
		// c]. The whole list is then rewritten.
		recentDatabaseFiles.remove(databaseFile);
		recentDatabaseFiles.add(0, databaseFile);
		updateRecentDatabaseFiles(recentDatabaseFiles);
	}
	
	private void updateRecentDatabaseFiles(List<String> recents) {
	    try {
	    	// Lines are joined with "\n" in UTF-8, matching the default charset of readAllLines,
	    	// and Files.write replaces the previous content. A failed write is ignored, so only
	    	// the in-memory order changes.
	    	byte[] contentBytes = String.join("\n", recents).getBytes(StandardCharsets.UTF_8);
	        Files.write(path, contentBytes);
	    } catch (Exception ignored) {
	    }
	}
}

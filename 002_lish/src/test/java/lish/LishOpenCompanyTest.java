package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

import lish.model.admin.Settings;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrameDialog;
import org.minimalj.repository.query.By;

/**
 * Opening the company file of an earlier start, and refusing files that are in use or hold no
 * company.
 */
public class LishOpenCompanyTest extends LishTest {

	@Test
	public void openExistingCompanyOnceItIsFree() throws Exception {
		// a company file of an earlier start, the most recent one in the list
		String file = folder.resolve("Alt AG.mv.db").toString();
		// H2 adds .mv.db to this name, giving the file above.
		String url = "jdbc:h2:" + folder.resolve("Alt AG");
		// A separate JVM, so its connection to the file ends with it.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"), EarlierStart.class.getName(), url).inheritIO().start();
		assertEquals(0, process.waitFor());
		// The start editor's list with only this file.
		Files.writeString(Path.of("recentDatabaseFiles.txt"), file);

		// another program holds the file
		Connection other = DriverManager.getConnection(url);
		edt(() -> {
			new LishStartEditor().run();
			return null;
		});
		Window dialog = window(w -> w instanceof SwingFrameDialog);
		assertEquals(file, text(dialog, "Datei"));
		// Ok stays off while the file is in use.
		assertFalse(edt(() -> button(dialog, "Ok").isEnabled()));
		// Enter on the choice saves, the file in use is refused
		Component choice = edt(() -> button(dialog, "Bestehende Firma öffnen"));
		SwingUtilities.invokeLater(() -> choice.dispatchEvent(new KeyEvent(choice, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
		assertEquals("Die Datei wird bereits verwendet oder kann nicht gelesen werden", message());
		assertTrue(edt(() -> dialog.isShowing()));

		// once free, the start editor shows the company within its 5 seconds and opens it
		other.close();
		// Up to 80 tries of 100 ms for Ok to turn on.
		for (int i = 0; i < 80 && !edt(() -> button(dialog, "Ok").isEnabled()); i++) {
			Thread.sleep(100);
		}
		assertEquals("Alt AG", text(dialog, "Firma"));
		SwingFrame frame = save(dialog);
		assertNotNull(frame.getSubject());
		assertEquals("Alt AG", Backend.find(Settings.class, By.ALL).get(0).name);
		// Opening adds no second Settings row.
		assertEquals(1, Backend.count(Settings.class, By.ALL));
		// The file is listed once.
		assertEquals(List.of(file), Files.readAllLines(Path.of("recentDatabaseFiles.txt")));
	}

	@Test
	public void fileWithoutCompanyIsReleased() throws Exception {
		String file = folder.resolve("Fremd.mv.db").toString();
		try (Connection connection = DriverManager.getConnection("jdbc:h2:" + folder.resolve("Fremd"))) {
			connection.createStatement().execute("CREATE TABLE FREMD (ID INT)");
		}
		// a database without the company's tables is refused and left free
		assertNotNull(LishConfiguration.readExistingCompany(file));
		// The check leaves the file unlocked.
		assertTrue(LishConfiguration.canLockExistingDatabaseFile(file));
	}

	/**
	 * An earlier start of the program on a new company file, as the start editor's save does it.
	 */
	public static class EarlierStart {
		public static void main(String[] args) {
			Application.setInstance(new Lish());
			Configuration.set("MjSqlDatabase", args[0]);
			// A new file comes with its Settings row.
			Settings settings = Backend.find(Settings.class, By.ALL).get(0);
			settings.name = "Alt AG";
			Backend.save(settings);
			// The test checks exit code 0.
			System.exit(0);
		}
	}
}

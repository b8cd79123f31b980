/*
 * Creates a company for Deutschland through LishTest.createCompany and checks its settings, the
 * currency of all accounts, the H2 file in the temporary folder, the login of the frame's user and
 * the recent files list.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.finance.Account;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.repository.query.By;

public class LishStartEditorTest extends LishTest {

	@Test
	public void newCompany() throws Exception {
		SwingFrame frame = createCompany("Velo Muster", "Deutschland");
		Settings settings = Backend.find(Settings.class, By.ALL).get(0);
		assertEquals("Velo Muster", settings.name);
		// The country chosen by its name Deutschland is stored as DE, and EUR follows as currency.
		assertEquals("DE", settings.country);
		assertEquals("EUR", settings.currency);
		assertTrue(Backend.find(Account.class, By.ALL).stream().allMatch(account -> "EUR".equals(account.currency)), "the chart of accounts in the company's currency");
		assertTrue(Files.exists(folder.resolve("Velo Muster.mv.db")));
		assertEquals("User", ((User) frame.getSubject().getUser()).login);
		// LishTest deleted the list before the class, so it holds only the new file.
		assertEquals(List.of(folder.resolve("Velo Muster.mv.db").toString()), Files.readAllLines(Path.of("recentDatabaseFiles.txt")));
	}
}

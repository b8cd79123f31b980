/*
 * Checks what the first start of the backend leaves in the in-memory database and that a second
 * start on it adds nothing. It also checks a few first-start defaults: the password check,
 * plainExecute's answer and mail without SMTP settings.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import lish.frontend.util.MailUtil;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.finance.Account;
import lish.model.stock.Stock;
import lish.repository.LisheaneRepository;

import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;

public class FirstStartTest extends LisheaneTest {

	@Test
	public void firstStartCreatesTenantAndSecondStartNothingTwice() {
		assertEquals("Firma", Backend.find(Settings.class, By.ALL).get(0).name);
		assertNotNull(login("Admin", "123456"));
		assertEquals(Numbering.NumberType.values().length, Backend.count(Numbering.class, By.ALL));
		assertEquals(4, Backend.count(Salutation.class, By.ALL));
		assertTrue(Backend.count(Title.class, By.ALL) > 1);
		assertTrue(Backend.count(Stock.class, By.ALL) > 0);
		long accounts = Backend.count(Account.class, By.ALL);
		assertTrue(accounts > 10);

		// a second start runs the same start code on the same database, with nobody logged in
		Subject.setCurrent(null);
		// Runs the start code on the database the first start filled; the counts below must stay
		// what they were.
		Application.getInstance().initBackend();

		assertEquals(1, Backend.count(Settings.class, By.ALL));
		assertEquals(1, Backend.count(User.class, By.ALL));
		assertEquals(accounts, Backend.count(Account.class, By.ALL));
	}

	@Test
	public void plainExecuteAnswersAnUpdate() {
		// The update sets every user's login to itself; the expected "1" matches the single user
		// of a first start.
		Transaction<String> update = () -> ((LisheaneRepository) Backend.getInstance().getRepository()).plainExecute("UPDATE usr SET login = login");
		assertEquals("1", Backend.execute(update));
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertNull(login("Admin", "654321"));
	}

	@Test
	public void mailIsNotReadyWithoutSmtpSettings() {
		assertFalse(MailUtil.instance.ready());
	}
}

package lish;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Login on the web page.
 */
public class LoginTest extends LisheaneTest {

	@Test
	public void adminLogsIn() {
		WebClient client = new WebClient().login("Admin", "123456");
		assertNull(client.message());
		// the admin menu, but no menu of the other roles
		assertTrue(client.output().contains("\"Einstellungen\""), client.output());
		assertFalse(client.output().contains("\"Kunden\""), client.output());
	}

	@Test
	public void wrongPasswordIsRefused() {
		WebClient client = new WebClient().login("Admin", "654321");
		assertEquals("Name/Passwort ungültig", client.message());
		assertFalse(client.output().contains("Einstellungen"), client.output());
	}
}

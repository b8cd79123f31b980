package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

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

		// the password of the first start is replaced at the first login
		assertTrue(client.output().contains("Neues Passwort"), client.output());
		// Given as single characters, as the browser sends a password.
		List<String> password = List.of("g", "e", "h", "e", "i", "m", "7");
		client.set("Neues Passwort", password).set("Passwort wiederholen", password).click("Ok");
		assertNull(client.error(), client.output());
		// The new password is checked through the backend, not through the web page.
		assertNotNull(login("Admin", "geheim7"));
	}

	@Test
	public void wrongPasswordIsRefused() {
		WebClient client = new WebClient().login("Admin", "654321");
		assertEquals("Name/Passwort ungültig", client.message());
		assertFalse(client.output().contains("Einstellungen"), client.output());
	}
}

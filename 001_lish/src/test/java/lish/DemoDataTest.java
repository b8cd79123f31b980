package lish;

import lish.backend.dev.TanzshopDataCreator;

import org.junit.jupiter.api.BeforeAll;
import org.minimalj.backend.Backend;

/**
 * The web application in dev mode with its demo data, and the web page of the Dev user, who has
 * every role.
 */
public abstract class DemoDataTest extends LisheaneTest {
	static {
		// Set in the static block, so dev mode holds before LisheaneTest starts the backend.
		System.setProperty("MjDevMode", "true");
	}

	protected final WebClient client = new WebClient().login("Dev", "1234");

	@BeforeAll
	public static void demoData() {
		Backend.execute(new TanzshopDataCreator());
	}
}

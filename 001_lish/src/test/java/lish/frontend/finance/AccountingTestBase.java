package lish.frontend.finance;

import lish.LisheaneTest;
import lish.WebClient;

/**
 * Dev mode: the Dev user has every role, the recalculation and the reminder list are offered.
 */
public abstract class AccountingTestBase extends LisheaneTest {
	static {
		// set in a static block so dev mode holds before any subclass test logs in
		System.setProperty("MjDevMode", "true");
	}

	protected static WebClient client() {
		return new WebClient().login("Dev", "1234");
	}
}

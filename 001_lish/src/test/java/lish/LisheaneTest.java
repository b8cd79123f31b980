package lish;

import lish.model.admin.User;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication.RetrieveUserTransaction;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;

/**
 * Starts the web application's backend once per test class (each class runs in its own JVM) on a
 * new in-memory H2 database, as the first start of the program does.
 */
@ExtendWith(LisheaneTest.StaticBlockFirst.class)
public abstract class LisheaneTest {

	/**
	 * Runs the test class's static block before the backend starts, where a test sets its settings
	 * (e.g. MjDevMode); JUnit alone would initialize only this class for the start.
	 */
	static class StaticBlockFirst implements BeforeAllCallback {
		@Override
		public void beforeAll(ExtensionContext context) throws ClassNotFoundException {
			// Class.forName initializes the class and runs its static block once. Later calls do
			// nothing.
			Class.forName(context.getRequiredTestClass().getName());
		}
	}

	@BeforeAll
	public static void startBackend() {
		Application.setInstance(new Lisheane());
		Backend.getInstance();
		// Tests start logged in as Admin; the result is not checked here.
		login("Admin", "123456");
	}

	/**
	 * Logs in the way the login dialog does, by the authentication's own check of the password.
	 */
	public static User login(String login, String password) {
		UserPassword userPassword = new UserPassword();
		userPassword.user = login;
		// The password is passed as a char array, as UserPassword holds it.
		userPassword.password = password.toCharArray();
		UserData user = Backend.execute(new RetrieveUserTransaction(userPassword));
		// A failed login clears the current subject, so an earlier login does not stay in effect.
		Subject.setCurrent(user != null ? Backend.getInstance().getAuthentication().createSubject(user) : null);
		return (User) user;
	}
}

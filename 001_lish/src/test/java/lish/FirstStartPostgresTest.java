package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.common.Audit;
import lish.model.common.Numbering;
import lish.model.finance.Account;
import lish.repository.LisheaneRepository;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;

/**
 * The first start on an empty PostgreSQL database (given by LISH_TEST_POSTGRES), where the
 * repository's PostgreSQL branches run: the logchange function, its triggers and, on the next
 * start of an existing schema, the enum renames.
 */
public class FirstStartPostgresTest {
	private static final String URL = System.getenv("LISH_TEST_POSTGRES");

	@BeforeAll
	public static void startBackend() throws SQLException {
		// Without the variable the whole class is skipped, not failed.
		Assumptions.assumeTrue(URL != null, "LISH_TEST_POSTGRES not set");
		// an empty database, whatever an earlier run left
		try (Connection connection = DriverManager.getConnection(URL, "lish", "lish"); Statement statement = connection.createStatement()) {
			// CASCADE drops every object in the schema, so the start sees an empty database.
			statement.execute("DROP SCHEMA public CASCADE");
			statement.execute("CREATE SCHEMA public");
		}
		// The database properties must be set before the backend is created.
		System.setProperty("MjSqlDatabase", URL);
		System.setProperty("MjSqlDatabaseUser", "lish");
		System.setProperty("MjSqlDatabasePassword", "lish");
		Application.setInstance(new Lisheane());
		// Creating the backend runs the first start on the empty schema.
		Backend.getInstance();
	}

	@Test
	public void firstStartOnPostgres() {
		assertEquals("Firma", Backend.find(Settings.class, By.ALL).get(0).name);
		assertNotNull(LisheaneTest.login("Admin", "123456"));
		assertNull(LisheaneTest.login("Admin", "654321"));
		assertEquals(Numbering.NumberType.values().length, Backend.count(Numbering.class, By.ALL));
		long accounts = Backend.count(Account.class, By.ALL);
		assertTrue(accounts > 10);
		// the logchange triggers wrote an audit row for each change
		assertTrue(Backend.count(Audit.class, By.field(Audit.$.table, "usr")) > 0);

		// the next start finds the schema and updates it, then runs the start code again
		new LisheaneRepository(Application.getInstance()).closeAllConnections();
		// Nobody is logged in, as at a real start.
		Subject.setCurrent(null);
		Application.getInstance().initBackend();

		// The counts must stay the same: the start code creates nothing a second time.
		assertEquals(1, Backend.count(Settings.class, By.ALL));
		assertEquals(1, Backend.count(User.class, By.ALL));
		assertEquals(accounts, Backend.count(Account.class, By.ALL));
	}
}

/*
 * Runs the web application in dev mode against a fresh H2 database, drives its pages through
 * WebClient and checks the results straight in the backend. Each test logs in anew as Dev, so it
 * starts on its own session, but the database is shared by all tests of the class.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import lish.model.article.Article;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

/**
 * Dev mode: the user Dev with every role, the start page with its quick-start actions, the demo
 * data and the search field.
 */
public class DevModeTest extends LisheaneTest {
	static {
		// Set in the static block because LisheaneTest's StaticBlockFirst loads this class before
		// the backend starts, and the backend must already see dev mode.
		System.setProperty("MjDevMode", "true");
	}

	private WebClient client;

	@BeforeEach
	public void login() {
		client = new WebClient().login("Dev", "1234");
	}

	@Test
	public void devHasEveryRole() {
		// No message means the login went through; a refused login answers with one.
		assertNull(client.message());
		for (String menu : new String[] { "Kunden", "Lagerbestand", "Lieferanten", "Rechnungen", "Demo Daten" }) {
			assertTrue(client.output().contains("\"" + menu + "\""), menu);
		}
	}

	@Test
	public void h2ConsoleAnswers() throws IOException {
		assertEquals(200, ((HttpURLConnection) new URL("http://localhost:8082").openConnection()).getResponseCode());
	}

	@Test
	public void startPageQuickStartActions() {
		for (String[] action : new String[][] { { "Neuer Auftrag", "Neuer Auftrag" }, { "Neuer Artikel", "Neuer Artikel" },
				{ "Neues Geschäftsjahr", "Neues Geschäftsjahr" } }) {
			// The dashboard is opened again each time so that the click finds the action among the
			// newest components.
			client.open("/dashboard").click(action[0]);
			assertNull(client.error(), action[0]);
			assertTrue(client.output().contains("\"title\": \"" + action[1] + "\""), action[0]);
		}

		// a new customer is saved and shown
		client.open("/dashboard").click("Neuer Kunde").set("Name", "Brunner").click("Ok");
		assertNull(client.error());
		Person person = Backend.find(Person.class, By.field(Person.$.name, "Brunner")).get(0);
		assertTrue(person.isCustomer);
		assertTrue(client.output().contains("Brunner"), client.output());
	}

	@Test
	public void demoDataAndSearch() {
		// Counted first because another test of the class may already have saved a person; the
		// articles, purchases and sales below are counted absolutely.
		long persons = Backend.count(Person.class, By.ALL);
		client.click("Demo Daten");
		assertNull(client.error());
		assertEquals(persons + 5, Backend.count(Person.class, By.ALL));
		assertEquals(6, Backend.count(Article.class, By.ALL));
		assertEquals(1, Backend.count(Purchase.class, By.ALL));
		assertEquals(2, Backend.count(Sale.class, By.ALL));
		for (Sale sale : Backend.find(Sale.class, By.ALL)) {
			for (SalePosition position : sale.positions) {
				assertEquals(position.article.articleBase.accountRevenue.id, position.account.id, "account of " + position.text);
			}
		}

		// a person and her sale by her name
		client.send(Map.of("search", "Meier"));
		// (?s) lets .* run over line breaks, and \\s* takes any whitespace between the entries.
		assertTrue(client.output().matches("(?s).*\"Auftrag\",\\s*\"AT-1\",\\s*\"Anna Meier\".*"), client.output());
		assertTrue(client.output().matches("(?s).*\"Person\",\\s*\"\\d+\",\\s*\"Anna Meier\",\\s*\"Seestrasse 12, 8002 Zürich\".*"), client.output());

		// an article by a word of its name: the only result opens at once
		client.send(Map.of("search", "Schuhbürste"));
		assertTrue(client.output().matches("(?s).*\"route\": \"/article/\\d+\".*\"value\": \"Schuhbürste Wildleder\".*"), client.output());
	}
}

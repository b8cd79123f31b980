/*
 * Drives the article list and article page through a WebClient logged in as Dev and checks the
 * stored Article and StockQty rows through Backend. Before any test, createPlace adds a place-type
 * Stock under the first StockRef found, so the initial-stock dialog offers a row for that stock
 * and one for the place. The helpers create, newArticle, stockPerPlace and stock are also called
 * by StockJobsTest: create goes through the list's menu and returns the stored article, and stock
 * renders an article's quantities per stock as text for comparison.
 */
package lish.frontend.article;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.WebClient;
import lish.model.article.Article;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class ArticleJobsTest extends LisheaneTest {
	static {
		// Set in a static block so dev mode holds before the first test logs in; in dev mode the
		// Dev user has every role.
		System.setProperty("MjDevMode", "true");
	}

	@BeforeAll
	public static void createPlace() {
		Stock place = new Stock();
		place.name = "Regal";
		place.type = Stock.StockType.place;
		// The place hangs under the first stock found, so its quantity field comes after the
		// stock's field in the stock dialog, which is the order stockPerPlace relies on.
		place.stock = Backend.find(Stock.StockRef.class, By.ALL).get(0);
		Backend.insert(place);
	}

	@Test
	public void createArticleWithTwoVariantsAndService() {
		WebClient client = new WebClient().login("Dev", "1234");
		client.open("/articles");
		newArticle(client, "article");
		// The form's Ok id is taken now, before the stock dialog adds an Ok of its own, so that
		// activate(save) confirms the article form.
		String save = client.id("Ok");
		client.choose("Lagerführung", "Menge");
		client.set("Beschreibung", "Baumwolle");
		client.set("Name", "T-Shirt").set("Variante", "rot").set("Preis", "25");
		stockPerPlace(client, "3", "2");
		// Adding a variant appends a row, and stockPerPlace writes into the newest row, so the 4
		// pieces belong to the blue variant.
		client.click("Variante hinzufügen").set("Variante", "blau");
		stockPerPlace(client, "4", null);
		client.activate(save);
		// the wizard after saving: do nothing more
		client.click("Ok");

		List<Article> shirts = Backend.find(Article.class, By.field(Article.$.name, "T-Shirt"));
		assertEquals(2, shirts.size());
		// Both variants share one ArticleBase.
		assertEquals(shirts.get(0).articleBase.id, shirts.get(1).articleBase.id);
		// compareTo rather than equals because BigDecimal.equals also compares scale, so 25 and
		// 25.00 would differ.
		assertEquals(0, new BigDecimal("25").compareTo(shirts.get(1).price));
		// Red got 3 in the stock and 2 on the place; blue had no place quantity, so it has no
		// Regal entry.
		assertEquals("3 Lager, 2 Regal", stock("rot"));
		assertEquals("4 Lager", stock("blau"));

		// the list's filter shows one row of an article with variants
		client.open("/articles");
		// Splitting on the quoted name gives one piece more than its occurrences, e.g. two
		// occurrences inside the output give three pieces, so 2 means one row per variant.
		assertEquals(2, client.output().split("\"T-Shirt\"").length - 1);
		client.set("Varianten ausblenden", true);
		assertEquals(1, client.output().split("\"T-Shirt\"").length - 1);

		newArticle(client, "service");
		// A service has no stock dialog and no after-save wizard, so a single Ok saves it.
		client.set("Name", "Beratung").set("Preis", "120").click("Ok");
		Article service = Backend.findFirst(Article.class, By.field(Article.$.name, "Beratung"));
		assertEquals("service", service.articleBase.type.name());
	}

	@Test
	public void editArticleAndServiceOnTheirPage() {
		WebClient client = new WebClient().login("Dev", "1234");
		// The 5 pieces go to the stock only, as stockPerPlace gets no place quantity.
		Article hose = create(client, "article", "Hose", "80", "5");
		client.open("/article/" + hose.id);
		assertTrue(client.output().contains("Lager: 5 Stk."), "stock on the page");

		client.click("Artikel bearbeiten");
		// a weight without unit is taken as grams and must be whole: refused, nothing is stored
		client.set("Name", "Jeans").set("Gewicht", "0.6");
		assertTrue(client.output().contains("Gewicht ungültig"), client.output());
		// The invalid weight blocks the whole save, so the valid new name is not stored either.
		client.click("Ok");
		assertEquals("Hose", Backend.read(Article.class, hose.id).name);
		// With the unit kg, 0.6 becomes 600 whole grams, as checked below.
		client.set("Gewicht", "0.6 kg").click("Ok");
		assertEquals("Jeans", Backend.read(Article.class, hose.id).name);
		assertEquals(600, Backend.read(Article.class, hose.id).weight);
		assertTrue(client.output().contains("Jeans") && client.output().contains("600 g"), "the page shows the edited article");

		// the price list: from 10 pieces 70; a row added can be deleted again, the last one not
		client.click("Preise bearbeiten");
		// A second row is added and deleted again; with one row left its delete button is no
		// longer offered.
		client.click("Preis hinzufügen").click("Preis löschen");
		assertTrue(client.find(m -> "Preis löschen".equals(m.get("name"))).isEmpty(), client.output());
		// The single remaining row becomes the tier from quantity 10 at price 70.
		client.set("Mindestmenge", "10").set("Preis", "70").click("Ok");
		Article jeans = Backend.read(Article.class, hose.id);
		assertEquals(1, jeans.prices.size());
		assertEquals(0, new BigDecimal("70").compareTo(jeans.prices.get(0).price));
		assertEquals(0, BigDecimal.TEN.compareTo(jeans.prices.get(0).minQty));
		assertTrue(client.output().contains("ab 10: 70.00 CHF"), "the page's price list shows the price");

		// Deactivating and activating only flip the stored active flag.
		client.click("Deaktivieren");
		assertFalse(Backend.read(Article.class, hose.id).active);
		client.click("Aktivieren");
		assertTrue(Backend.read(Article.class, hose.id).active);

		// A null stock selects the service path of create.
		Article service = create(client, "service", "Montage", "90", null);
		client.open("/article/" + service.id).click("Artikel bearbeiten");
		client.set("Preis", "95").click("Ok");
		assertEquals(0, new BigDecimal("95").compareTo(Backend.read(Article.class, service.id).price));
	}

	/**
	 * Creates an article or a service by the article list's menu.
	 */
	static Article create(WebClient client, String type, String name, String price, String stock) {
		// A non-null stock selects quantity stock handling and puts the whole stock into the
		// stock, none on the place; a stock of "0" still goes through the dialog.
		client.open("/articles");
		newArticle(client, type);
		String save = client.id("Ok");
		if (stock != null) {
			client.choose("Lagerführung", "Menge");
			client.set("Name", name).set("Preis", price);
			stockPerPlace(client, stock, null);
		} else {
			client.set("Name", name).set("Preis", price);
		}
		client.activate(save);
		// Only articles open the after-save wizard, which is closed with its Ok.
		if (type.equals("article")) {
			client.click("Ok");
		}
		// The article is found by name, so each call expects a name that no earlier article uses.
		return Backend.findFirst(Article.class, By.field(Article.$.name, name));
	}

	/**
	 * Leaves the client on the form of a new article of the chosen type.
	 */
	static void newArticle(WebClient client, String type) {
		client.click("Neuer Artikel");
		// Any type other than "article" picks a service.
		client.choose("Art", type.equals("article") ? "Artikel" : "Dienstleistung");
		client.click("Ok");
	}

	// the initial stock of the newest article row, entered in the dialog with a row per place
	static void stockPerPlace(WebClient client, String lager, String regal) {
		// Opens the lookup dialog by sending its event with the Lookup element's id.
		client.send(Map.of("openLookupDialog", client.id("Lookup")));
		// The last two quantity fields belong to the newest row: the stock's field, then the
		// place's.
		List<String> qtys = client.ids("Menge");
		String ok = client.id("Ok");
		client.change(qtys.get(qtys.size() - 2), lager);
		// A null place quantity leaves that field unchanged, so no place quantity is entered.
		if (regal != null) {
			client.change(qtys.get(qtys.size() - 1), regal);
		}
		client.activate(ok);
	}

	static String stock(String variant) {
		return stock(Backend.findFirst(Article.class, By.field(Article.$.variant, variant)));
	}

	static String stock(Article article) {
		// The article's StockQty rows ordered by stock, each as quantity without trailing zeros
		// and stock name, joined by ", ": a quantity of 100 becomes 1E+2 after stripTrailingZeros
		// and "100" again via toPlainString; with no rows the result is "".
		return Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).order(StockQty.$.stock)).stream()
				.map(sq -> sq.qty.stripTrailingZeros().toPlainString() + " " + sq.stock.name).reduce((a, b) -> a + ", " + b).orElse("");
	}
}

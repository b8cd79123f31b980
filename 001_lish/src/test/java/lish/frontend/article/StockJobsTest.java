/*
 * Books stock movements through the article page, the article list and the quantity list, and
 * checks the results with ArticleJobsTest.stock. Each test creates its own articles with
 * ArticleJobsTest.create. Production, intake, consumption on a project, delivery, relocation
 * between stocks and places, unpacking of packages, and charges with serial numbers are covered.
 * The helper row finds the table index of a quantity by loading StockQtyTablePage, so selections
 * by index match the page's order.
 */
package lish.frontend.article;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.WebClient;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.SaleCreator;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;

public class StockJobsTest extends LisheaneTest {
	static {
		// Set in a static block so dev mode holds before the Dev login.
		System.setProperty("MjDevMode", "true");
	}

	@BeforeAll
	public static void createPlace() {
		// Reuses the same setup, so the place Regal exists under the first stock.
		ArticleJobsTest.createPlace();
	}

	@Test
	public void bookIntakeProductionConsumationAndRelocate() {
		WebClient client = new WebClient().login("Dev", "1234");
		// With an initial stock of 0, the later bookings alone make up the quantities.
		Article schraube = ArticleJobsTest.create(client, "article", "Schraube", "0.10", "0");
		Article mutter = ArticleJobsTest.create(client, "article", "Mutter", "0.05", "0");

		// production of one article from its page
		client.open("/article/" + schraube.id).click("Produktion");
		// Production of 100 into the stock gives "100 Lager".
		client.set("Menge", "100").choose("Lager", "Lager").click("Ok");
		assertEquals("100 Lager", ArticleJobsTest.stock(schraube));

		// intake of several articles from the list
		client.open("/articles");
		// The row indexes come from loading the same table page, so they follow the order the
		// client shows.
		List<Integer> rows = new ArticleTablePage().load().stream().map(a -> a.articleId).toList();
		// Both rows are selected before the bulk intake, which then offers a row per selected
		// article.
		client.select(rows.indexOf(schraube.id), rows.indexOf(mutter.id));
		client.click("Wareneingang");
		List<String> qtys = client.ids("Menge");
		// Negative indexes count from the end: the second-to-last row gets 20 on the place, the
		// last 50 in the stock.
		client.change(qtys.get(qtys.size() - 2), "20").choose("Lager", -2, "Regal");
		client.change(qtys.get(qtys.size() - 1), "50").choose("Lager", -1, "Lager").click("Ok");
		// The earlier 100 stay in the stock, and the 20 are added on the place.
		assertEquals("100 Lager, 20 Regal", ArticleJobsTest.stock(schraube));
		assertEquals("50 Lager", ArticleJobsTest.stock(mutter));

		// consumation and delivery take from the only place that holds Mutter; the consumation
		// is booked on the project picked by its number
		project("Holz AG");
		Sale project = project("Bau AG");
		client.open("/article/" + mutter.id).click("Verbrauch");
		client.set("Menge", "8").lookup("Projekt", project.number).click("Ok");
		client.click("Auslieferung");
		client.set("Menge", "2").click("Ok");
		// Consumption of 8 and delivery of 2 leave 50 - 8 - 2 = 40 in the stock.
		assertEquals("40 Lager", ArticleJobsTest.stock(mutter));
		// The consumption's text holds the number of the project it was booked on.
		assertEquals(project.number, Backend.findFirst(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.consumation)).text);

		// relocation of 30 Schraube from Lager to Regal
		client.open("/quantities");
		client.select(row(schraube, "Lager"));
		client.click("Umlagern");
		String save = client.id("Ok");
		client.choose("Lager", -2, "Lager").choose("Lager", -1, "Regal").set("Menge", "30").activate(save);
		// Moving 30 from the stock to the place leaves 100 - 30 = 70 and raises the place from 20
		// to 50.
		assertEquals("70 Lager, 50 Regal", ArticleJobsTest.stock(schraube));

		// to a place of a second stock; its row shows that stock and can be relocated again
		Stock lager2 = new Stock();
		lager2.name = "Lager 2";
		lager2.type = Stock.StockType.stock;
		Stock regalB = new Stock();
		regalB.name = "Regal B";
		regalB.type = Stock.StockType.place;
		// Backend.insert returns the new stock's id, which is read back as the StockRef of the new
		// place.
		regalB.stock = Backend.read(Stock.StockRef.class, Backend.insert(lager2));
		Backend.insert(regalB);
		client.open("/quantities").select(row(schraube, "Lager")).click("Umlagern");
		save = client.id("Ok");
		// Another 20 leave the stock, 70 - 20 = 50, for the new stock's place.
		client.choose("Lager", -2, "Lager 2").choose("Lager", -1, "Regal B").set("Menge", "20").activate(save);
		String page = client.open("/quantities").output();
		assertTrue(page.contains("\"Lager 2\""), page);
		client.select(row(schraube, "Regal B"));
		// Relocation is offered for the row on the second stock's place.
		assertTrue(client.enabled(page, "Umlagern", 0));
		client.click("Umlagern");
		save = client.id("Ok");
		client.choose("Lager", -2, "Lager").choose("Lager", -1, "Lager").set("Menge", "5").activate(save);
		// 5 go back from the new place to the first stock: 20 - 5 = 15 stay there and the stock
		// rises from 50 to 55.
		assertEquals("55 Lager, 50 Regal, 15 Regal B", ArticleJobsTest.stock(schraube));
	}

	@Test
	public void unpackPackageAndListQuantities() {
		WebClient client = new WebClient().login("Dev", "1234");
		Article nagel = ArticleJobsTest.create(client, "article", "Nagel", "0.02", "0");
		// The package article starts with 3 in stock.
		Article schachtel = ArticleJobsTest.create(client, "article", "Nagelschachtel", "2", "3");
		// a package of 100 nails
		ArticlePart part = new ArticlePart();
		// The package holds the nail article as a part, 100 per package.
		part.part = ViewUtils.view(nagel, new Article.ArticleRef());
		part.qty = new BigDecimal(100);
		schachtel.parts.add(part);
		// Storing the article stores its new parts list.
		Backend.update(schachtel);

		client.open("/quantities");
		client.select(row(schachtel, "Lager"));
		client.click("Packung öffnen");
		client.set("Anzahl Packungen", "2").click("Ok");
		// Opening 2 of 3 packages leaves 1 package and books 2 x 100 = 200 nails.
		assertEquals("1 Lager", ArticleJobsTest.stock(schachtel));
		assertEquals("200 Lager", ArticleJobsTest.stock(nagel));

		client.open("/quantities");
		assertTrue(client.output().contains("Nagelschachtel") && client.output().contains("200"), client.output());
	}

	@Test
	public void chargesAndSerialNumbers() {
		WebClient client = new WebClient().login("Dev", "1234");
		Article farbe = ArticleJobsTest.create(client, "article", "Farbe", "12", "0");
		// Charge and serial number handling are switched on the ArticleBase directly, since all
		// variants share it.
		farbe.articleBase.stockHandling = ArticleBase.StockHandling.qtyAndCharge;
		farbe.articleBase.serialNumberHandling = ArticleBase.SerialNumberHandling.inStock;
		Backend.update(farbe.articleBase);

		client.open("/article/" + farbe.id).click("Wareneingang");
		// The charge's intake brings 6 pieces into the stock.
		client.set("Charge", "L-2024").set("Menge", "6").choose("Lager", "Lager").click("Ok");
		// serial numbers come in with an intake as charges with a number
		StockTrxTransaction intake = new StockTrxTransaction();
		intake.type = StockTrxType.intake;
		intake.toArticle = ViewUtils.view(farbe, new Article.ArticleRef());
		intake.toQty = BigDecimal.ONE;
		// This intake of one piece is booked directly with a transaction, onto the place found by
		// its name.
		intake.toStock = Backend.findFirst(Stock.StockRef.class, By.field(Stock.$.name, "Regal"));
		intake.articleCharge = new ArticleCharge();
		intake.articleCharge.serialNumber = "SN-77";
		Backend.execute(intake);

		client.open("/article/" + farbe.id).click("Chargen");
		assertTrue(client.output().contains("L-2024"), client.output());
		client.click("Seriennummern");
		assertTrue(client.output().contains("SN-77"), client.output());
	}

	/**
	 * Creates a person and a project sale for that person through SaleCreatorTransaction, and
	 * returns the stored sale with its number.
	 */
	static Sale project(String name) {
		Person person = new Person();
		person.name = name;
		Sale sale = new Sale();
		sale.init(Backend.read(Person.class, Backend.insert(person)));
		sale.saleType = Sale.SaleType.project;
		return Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));
	}

	// the row of the quantity of this article on this place in the list of quantities
	static int row(Article article, String place) {
		// Scans the rows in the page's order; an unknown article and place fail with an
		// AssertionError.
		List<StockQty> rows = new StockQtyTablePage().load();
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).article.id.equals(article.id) && rows.get(i).stock.name.equals(place)) {
				return i;
			}
		}
		throw new AssertionError();
	}
}

package lish.report;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import static org.junit.jupiter.api.Assertions.*;

import lish.LisheaneTest;
import lish.WebClient;
import lish.backend.dev.TanzshopDataCreator;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class AbcReportTest extends LisheaneTest {
	static {
		System.setProperty("MjDevMode", "true");
	}

	@BeforeAll
	public static void demoData() {
		Backend.execute(new TanzshopDataCreator());
	}

	@Test
	public void saleAndStockAbcAnalyses() {
		WebClient client = new WebClient().login("Dev", "1234");

		// the demo data's sales and stock: the article of the highest value comes first, in class A
		for (String route : new String[] { "/saleAbcReportPage", "/stockAbcReportPage" }) {
			client.open(route);
			assertNull(client.error(), route);
			String table = client.output().replaceAll("\\s", "");
			assertTrue(table.matches("(?s).*\"tableContent\":\\[\\[\"A\",.*"), route + ": " + table);
			assertTrue(table.contains("\"C\""), route + ": " + table);
		}
	}

	@Test
	public void articlePageShowsItsSales() {
		// a position of the demo data's sale to Anna Meier
		SalePosition position = Backend.find(SalePosition.class, By.ALL).get(0);
		WebClient client = new WebClient().login("Dev", "1234").open("/article/" + position.article.id);
		assertNull(client.error());
		// its sale with the customer, and the quantity sold this month
		assertTrue(client.output().contains(" Anna Meier (closed)"), client.output());
		assertTrue(client.output().contains(YearMonth.now().format(DateTimeFormatter.ofPattern("MM.yyyy")) + ": "), client.output());
	}
}

package lish.report;

import java.time.YearMonth;
import java.time.format.DateTimeFormatter;

import static org.junit.jupiter.api.Assertions.*;

import lish.DemoDataTest;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class AbcReportTest extends DemoDataTest {

	@Test
	public void saleAndStockAbcAnalyses() {
		// the demo data's sales and stock: the article of the highest value comes first, in class A
		for (String route : new String[] { "/saleAbcReportPage", "/stockAbcReportPage" }) {
			client.open(route);
			assertNull(client.error(), route);
			// Whitespace is stripped, so names are matched without their spaces.
			String table = client.output().replaceAll("\\s", "");
			// The first row of the table must start with class A.
			assertTrue(table.matches("(?s).*\"tableContent\":\\[\\[\"A\",.*"), route + ": " + table);
			assertTrue(table.contains("\"C\""), route + ": " + table);
			// each variant has its row, and the cumulative share ends at 100
			assertTrue(table.contains("\"ART-1\",\"Latein-TanzschuhDamen\",\"37\""), route + ": " + table);
			// The last cell of the last row is the cumulative share, 100.00.
			assertTrue(table.contains("\"100.00\"]]"), route + ": " + table);
		}
	}

	@Test
	public void articlePageShowsItsSales() {
		// a position of the demo data's sale to Anna Meier
		SalePosition position = Backend.find(SalePosition.class, By.ALL).get(0);
		client.open("/article/" + position.article.id);
		assertNull(client.error());
		// its sale with the customer, and the quantity sold this month
		assertTrue(client.output().contains(" Anna Meier (Abgeschlossen)"), client.output());
		// The current month as two-digit month and four-digit year, followed by a colon. This
		// needs the demo sale to fall in this month.
		assertTrue(client.output().contains(YearMonth.now().format(DateTimeFormatter.ofPattern("MM.yyyy")) + ": "), client.output());
	}
}

package lish.report;

import static org.junit.jupiter.api.Assertions.*;

import lish.LisheaneTest;
import lish.WebClient;
import lish.backend.dev.TanzshopDataCreator;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

public class AbcReportTest extends LisheaneTest {
	static {
		System.setProperty("MjDevMode", "true");
	}

	@Test
	public void saleAndStockAbcAnalyses() {
		Backend.execute(new TanzshopDataCreator());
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
}

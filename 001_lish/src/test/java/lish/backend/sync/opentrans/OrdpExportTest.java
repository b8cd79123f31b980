package lish.backend.sync.opentrans;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lish.LisheaneTest;
import lish.frontend.purchase.PurchaseTest;
import lish.model.article.Article;
import lish.model.purchase.Purchase;

import org.junit.jupiter.api.Test;

public class OrdpExportTest extends LisheaneTest {
	static Path upload;

	static {
		try {
			upload = Files.createTempDirectory("upload");
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
		System.setProperty("uploadPath", upload.toString());
		// the purchase list needs the role "purchase": dev mode's Dev user has every role
		System.setProperty("MjDevMode", "true");
	}

	@Test
	public void ordpExportWritesTheOrderOfAPurchase() throws IOException {
		Article article = PurchaseTest.article("Dübel", "0.20", null);
		Purchase purchase = PurchaseTest.purchase(PurchaseTest.supplier("Befestigung AG"), article, 250, Purchase.PurchaseStatus.open);

		// a table action of the purchase list, for the chosen purchase
		PurchaseTest.client().open("/purchases").select(0).click("Bestellung exportieren (openTRANS)");

		File[] files = upload.toFile().listFiles((dir, name) -> name.startsWith("ordp_") && name.endsWith(".xml"));
		assertEquals(1, files.length);
		String xml = Files.readString(files[0].toPath());
		assertTrue(xml.contains("<ORDER_ID>" + purchase.id + "</ORDER_ID>"), xml);
		assertTrue(xml.contains("<NAME>Befestigung AG</NAME>"), xml);
		assertTrue(xml.contains("<SUPPLIER_PID>" + article.number + "</SUPPLIER_PID>"), xml);
		assertTrue(xml.contains("<QUANTITY>250.000</QUANTITY>"), xml);
		// the purchase's own page has no list row to export
		assertFalse(PurchaseTest.client().open("/purchase/" + purchase.id).output().contains("OrdpExport"));
	}
}

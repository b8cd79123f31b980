package lish.frontend.admin;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import lish.LisheaneTest;
import lish.WebClient;
import lish.frontend.stock.RelocationEditor;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;
import lish.model.article.Tariff;
import lish.model.common.Code;
import lish.model.common.Salutation;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.person.PersonRelationType;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.report.LisheaneDocumentHttpHandler;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

/**
 * The admin menu on the web page, as Admin uses it.
 */
public class AdminTest extends LisheaneTest {

	private WebClient client;

	@BeforeEach
	public void login() {
		client = new WebClient().login("Admin", "123456");
	}

	private Object id(String key, String value) {
		return client.find(component -> value.equals(component.get(key))).get(0).get("id");
	}

	@Test
	public void settingsSaved() {
		client.click("Einstellungen");
		// the dialog's Ok, which the address dialog's Ok hides from the client
		Object ok = id("text", "Ok");
		client.send(Map.of("openLookupDialog", id("type", "Lookup")));
		client.set("Strasse", "Seeweg 3").set("PLZ", "6000").set("Ort", "Luzern").click("Ok");
		client.set("Firma", "Tanzwelt GmbH").set("Währungen", "CHF,EUR").set("UID", "CHE-109.322.551");
		client.send(Map.of("activatedAction", ok));

		Settings settings = Backend.find(Settings.class, By.ALL).get(0);
		assertEquals("Tanzwelt GmbH", settings.name);
		assertEquals("Tanzwelt GmbH, Seeweg 3, 6000 Luzern", settings.postal.renderAsLine(settings));
		assertEquals("CHF,EUR", settings.activeCurrencies);
		assertEquals("CHE109322551", settings.uid);
	}

	@Test
	public void printFormatSaved() {
		client.click("Druckformat");
		client.set("Schriftgrösse", "11").set("Fusszeile", "Tanzwelt GmbH, Luzern").click("Ok");

		DocumentPrintFormat format = Backend.read(DocumentPrintFormat.class, Backend.find(Settings.class, By.ALL).get(0).id);
		assertEquals(11, format.fontSize.intValue());
		assertEquals("Tanzwelt GmbH, Luzern", format.footerLine1);
	}

	@Test
	public void codeAddedToEachCodeTable() {
		// the code tables in the order of their texts
		List<String> classes = List.of("Department", "Salutation", "ArticleGroup", "PersonRelationType", "Account", "Stock", "ArticleBrand", "Discount",
				"Tariff", "TextTemplate", "Title", "SalesCategory");
		List<String> texts = List.of("Abteilung", "Anrede", "Artikelgruppe", "Beziehungsart", "Konto", "Lager", "Marke", "Skonto",
				"Tarif", "Textvorlage", "Titel", "Verkaufskategorie");
		// the list shows again when a row was selected and the page left
		client.click("Codetabellen").select(1).click("Artikel").click("Codetabellen");
		assertNull(client.error());
		assertTrue(client.output().contains("\"selected\""), client.output());

		client.open("/codes");
		assertTrue(client.output().matches("(?s).*\"tableContent\": \\[\\s*\\[\\s*\"" + String.join("\"\\s*],\\s*\\[\\s*\"", texts) + "\"\\s*]\\s*].*"),
				"the code tables in order");

		for (int row = 0; row < classes.size(); row++) {
			String name = classes.get(row);
			client.open("/codes").row(row);
			if (name.equals("Account")) {
				client.click("Neues Konto").choose("Kontoart", "Kasse");
				client.set("Nummer", "1009").set("Name", "Kasse Laden");
			} else if (name.equals("TextTemplate")) {
				client.click("Textvorlage erstellen");
				client.choose("Dokumentart", "Auftrag");
				client.set("Kopftext", "Vielen Dank");
			} else if (name.equals("Stock")) {
				client.click("Lager erstellen").choose("Art", "Lagerplatz").set("Name", "Regal").choose("Lager", "Lager");
			} else {
				client.click(texts.get(row) + " erstellen").set("Name", "Neu " + name);
				if (name.equals("Discount")) {
					client.set("Text", "Zahlbar in 10 Tagen");
				}
			}
			client.click("Ok");
			assertNull(client.error(), name);
		}

		// a code table shows the code's own fields and whether it is active
		client.open("/codes").row(classes.indexOf("Title"));
		assertTrue(client.output().matches("(?s).*\\[\\s*\"Neu Title\",\\s*\"\u2713\"\\s*].*"), client.output());

		assertEquals(1, Backend.count(Account.class, By.field(Account.$.name, "Kasse Laden")));
		assertEquals("Vielen Dank", Backend.find(TextTemplate.class, By.ALL).get(0).header);
		// the place belongs to the stock picked, so a relocation to that stock offers it
		Stock place = Backend.find(Stock.class, By.field(Stock.$.name, "Regal")).get(0);
		assertEquals("Lager", place.stock.name);
		assertTrue(RelocationEditor.stocks(place.stock).stream().anyMatch(stock -> stock.name.equals("Regal")));
		for (Class<? extends Code> clazz : List.of(ArticleBrand.class, ArticleGroup.class, Department.class, Discount.class, PersonRelationType.class,
				SalesCategory.class, Salutation.class, Tariff.class, Title.class)) {
			String name = "Neu " + clazz.getSimpleName();
			assertTrue(Backend.find(clazz, By.ALL).stream().anyMatch(code -> code.name.equals(name)), name);
		}
	}

	@Test
	public void about() {
		client.click("Info");
		assertTrue(client.output().contains("Minimal-J: 2.33.0.0"), client.output());
	}

	@Test
	public void filesAndAttachmentsListed(@TempDir Path files) throws IOException {
		System.setProperty("files", files.toString());
		Files.createDirectories(files.resolve("out"));
		Files.writeString(files.resolve("out/export.csv"), "nr;name");
		Files.createDirectories(files.resolve("Sale/AT-7"));
		Files.writeString(files.resolve("Sale/AT-7/auftrag.pdf"), "%PDF");

		client.open("/files");
		assertTrue(client.output().contains("export.csv"), client.output());
		Object attachments = id("text", "Anhänge");
		client.row(0);
		assertTrue(client.output().contains("nr;name"), client.output());

		client.send(Map.of("activatedAction", attachments));
		assertTrue(client.output().contains("AT-7") && client.output().contains("auftrag.pdf"), client.output());

		// a binary file opens as well
		Files.delete(files.resolve("out/export.csv"));
		Files.write(files.resolve("out/logo.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		client.open("/files").row(0);
		assertTrue(client.output().contains("PNG"), client.output());
	}

	@Test
	public void fileLinksWithCommaServeTheirFile(@TempDir Path files) throws IOException {
		System.setProperty("files", files.toString());
		Files.createDirectories(files.resolve("Sale/AT,8"));
		Files.writeString(files.resolve("Sale/AT,8/a,b.pdf"), "%PDF");
		Files.createDirectories(files.resolve("out"));
		Files.writeString(files.resolve("out/a,b.csv"), "nr;name");

		User user = LisheaneTest.login("Admin", "123456");
		assertEquals(200, get(LisheaneDocumentHttpHandler.filePath(user, "a,b.csv")));
		assertEquals(200, get(LisheaneDocumentHttpHandler.attachementPath(user, Sale.class, "AT,8", "a,b.pdf")));
	}

	// the status of the answer of the document handler to a link of the web page
	private static int get(String link) {
		int[] status = new int[1];
		new LisheaneDocumentHttpHandler(null).handle(new MjHttpExchange() {
			public String getPath() { return link.substring(0, link.indexOf('?')); }
			public InputStream getRequest() { return null; }
			public Map<String, List<String>> getParameters() { return Map.of("jwt", List.of(link.substring(link.indexOf("jwt=") + 4))); }
			public void sendResponse(int code, byte[] body, String type) { status[0] = code; }
			public void sendResponse(int code, String body, String type) { status[0] = code; }
			public boolean isResponseSent() { return status[0] != 0; }
		});
		return status[0];
	}

	@Test
	public void databaseExported() throws Exception {
		// a folder relative to the working directory, as the default one is
		Path files = Files.createTempDirectory(Path.of("target"), "files");
		System.setProperty("files", files.toString());
		client.open("/files").click("Datenbank exportieren");
		assertNull(client.error(), client.output());
		String export;
		try (Stream<Path> out = Files.list(files.resolve("out"))) {
			export = out.map(file -> file.getFileName().toString()).filter(name -> name.startsWith("export_")).findFirst().get();
		}
		assertTrue(client.output().contains(export), "the files page lists the export");

		// every table of the copy holds the rows of the source
		try (Connection copy = DriverManager.getConnection("jdbc:h2:" + files.toAbsolutePath().resolve("out").resolve(export.replace(".mv.db", "")));
				ResultSet tables = copy.getMetaData().getTables(null, "PUBLIC", null, new String[] { "TABLE" })) {
			while (tables.next()) {
				String table = tables.getString("TABLE_NAME");
				try (ResultSet rows = copy.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
					rows.next();
					Transaction<Long> count = () -> ((SqlRepository) Backend.getInstance().getRepository()).execute(Long.class, "SELECT COUNT(*) FROM " + table);
					assertEquals(Backend.execute(count), rows.getLong(1), table);
				}
			}
		}
	}
}

/*
 * Records supplier bills, once directly with transactions and otherwise through the purchase
 * pages, and checks the stored Bill, its purchase, the stock and the attached file. The static
 * block turns on dev mode and sets the files property to a fresh temporary directory, where the
 * import test's PDF is stored. The import test starts a Java program from the stubs folder on a
 * free port and points geminiApiUrl at it before uploading a generated PDF. shownBill reads the
 * shown bill's id from the client's route and loads the bill.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.WebClient;
import lish.frontend.purchase.BillCancellationCreator;
import lish.frontend.purchase.PurchaseTest;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.finance.Account;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

public class BillTest extends LisheaneTest {
	static {
		// purchases and bills need the roles "purchase" and "accounting": dev mode's Dev user has every role
		System.setProperty("MjDevMode", "true");
		try {
			// A static block cannot throw IOException, so it is wrapped unchecked.
			System.setProperty("files", Files.createTempDirectory("files").toString());
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}

	@Test
	public void recordAndCancelABillWithoutPositions() {
		// as the bill creator of the kind "niu" prepares it
		Bill bill = new Bill();
		bill.init(PurchaseTest.supplier("Büro AG"));
		bill.status = Invoice.InvoiceStatus.open;
		bill.purchases = new ArrayList<>();
		// A bill without purchases gets one total position, filled in below.
		bill.initTotalPosition();
		BillTotalPosition total = bill.totalPositions.get(0);
		total.account = Account.get().expenseService;
		total.valueInclVat = new BigDecimal("108.10");
		total.valueExclVat = new BigDecimal("100.00");
		// 100.00 plus 8.1 % VAT gives 108.10.
		total.vatPercent = new BigDecimal("8.1");
		// The transaction returns the stored bill, with the id the reads below need.
		bill = Backend.execute(new BillCreator.BillCreatorTransaction(bill));
		assertEquals(Invoice.InvoiceStatus.open, Backend.read(Bill.class, bill.id).status);

		Backend.execute(new BillCancellationCreator.BillCancellationTransaction(Backend.read(Bill.class, bill.id)));
		assertEquals(Invoice.InvoiceStatus.cancelled, Backend.read(Bill.class, bill.id).status);
	}

	@Test
	public void totalWithoutItsVatIsImplausible() {
		BillTotalPosition total = new BillTotalPosition();
		total.valueExclVat = new BigDecimal("100.00");
		total.valueInclVat = new BigDecimal("100.00");
		total.vatPercent = new BigDecimal("50");
		// 100.00 plus 50 % would be 150.00, so an inclusive value of 100.00 does not match and
		// validate reports it.
		assertNotNull(total.validate(), "150.00 expected");
	}

	@Test
	public void recordABillWithPositionsIntoStock() {
		Article article = PurchaseTest.article("Papier", "10.00", null);
		PurchaseTest.supplier("Papeterie AG");
		WebClient client = PurchaseTest.client().open("/purchases").click("Neue Lieferantenrechnung");
		client.set("Lieferant", "Papeterie").set("Artikelnr.", article.number);
		// 100 ordered, 100 received, 60.50 in all.
		client.set("Menge", "100").set("Eingang", "100").set("Betrag", "60.50");
		client.choose("Lager", "Lager").choose("Aufwandkonto", "4200 - Handelswarenaufwand");
		client.set("Betrag inkl. MwSt", "60.50").click("Ok");

		Bill bill = shownBill(client);
		assertEquals(Invoice.InvoiceStatus.open, bill.status);
		assertEquals(0, new BigDecimal("60.50").compareTo(bill.value));
		assertEquals(article.id, bill.purchases.get(0).purchase.positions.get(0).article.id);
		// the purchase holds the position as entered, with number, name and price, and the bill's
		// supplier and total (100 x 0.61 would be 61.00)
		assertEquals(article.number, bill.purchases.get(0).purchase.positions.get(0).number);
		assertEquals("Papier", bill.purchases.get(0).purchase.positions.get(0).text);
		// 60.50 / 100 = 0.605, kept as 0.61.
		assertEquals(0, new BigDecimal("0.61").compareTo(bill.purchases.get(0).purchase.positions.get(0).price));
		assertEquals("Papeterie AG", bill.purchases.get(0).purchase.supplier.name);
		assertEquals(0, bill.value.compareTo(bill.purchases.get(0).purchase.value));
		assertEquals(0, bill.value.compareTo(Backend.read(Purchase.class, bill.purchases.get(0).purchase.id).calcValues().valueInclVat()));
		// The quantities of all places are summed, so the check does not depend on which place the
		// 100 landed on.
		BigDecimal stock = Backend.find(StockQty.class, By.field(StockQty.$.article, article)).stream().map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		assertEquals(0, new BigDecimal(100).compareTo(stock));
	}

	@Test
	public void billOfAPurchasePaidNotAboveItsOpenValue() {
		// 3 pieces at 10.00 make an open purchase worth 30.
		Purchase purchase = PurchaseTest.purchase(PurchaseTest.supplier("Holz AG"), PurchaseTest.article("Brett", "10.00", null), 3, Purchase.PurchaseStatus.open);
		WebClient client = PurchaseTest.client().open("/purchase/" + purchase.id).click("Lieferantenrechnung erfassen");
		client.choose("Aufwandkonto", "4200 - Handelswarenaufwand");
		client.set("Betrag exkl. MwSt", "30.00").click("Ok");
		Bill bill = shownBill(client);
		assertEquals(purchase.id, bill.purchases.get(0).purchase.id);
		assertEquals(0, new BigDecimal(30).compareTo(bill.value));

		client.click("Zahlung erfassen");
		client.choose("Konto", "1020 - Bank");
		// more than is open is refused
		client.set("Zahlung", "50.00");
		// Only 30 is open, so 50.00 is refused at once.
		assertTrue(client.output().contains("Zahlung ungültig"), client.output());
		client.set("Zahlung", "30.00").click("Ok");
		bill = Backend.read(Bill.class, bill.id);
		// Paying exactly the open 30 marks the bill paid.
		assertEquals(Invoice.InvoiceStatus.paid, bill.status);
		assertEquals(0, new BigDecimal(30).compareTo(bill.valuePaid));
	}

	@Test
	public void importABillFromAPdfWithTextRecognition() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port; the socket is closed so the child
		// process can listen on it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path stub = Path.of("").toAbsolutePath().getParent().resolve("stubs/gemini/GeminiStub.java");
		// The current JVM's java launcher runs the source file with the port as argument; merged
		// output lets one readLine wait for its first line.
		Process gemini = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), stub.toString(), String.valueOf(port)).redirectErrorStream(true).start();
		try {
			// the stand-in says so once it listens
			new BufferedReader(new InputStreamReader(gemini.getInputStream())).readLine();
			System.setProperty("geminiApiUrl", "http://localhost:" + port);
			// A clone of the settings is edited and saved with the API key the import needs.
			Settings settings = CloneHelper.clone(Settings.get());
			settings.geminiApiKey = "test-key";
			Backend.save(settings);

			// The bill's date line carries today's date in the form the app reads.
			String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
			byte[] pdf = pdf("Druckerei Gutenberg AG", "Mainzerweg 3", "3000 Bern", "Rechnung Nr. 4711", "Datum " + today, "Total CHF 108.10", "inkl. MwSt 8.1%");
			WebClient client = PurchaseTest.client().open("/files").click("Importieren");
			// The upload value is a list of files, each with a name and its content in Base64.
			client.change(client.id("Upload"), List.of(Map.of("name", "rechnung.pdf", "content", Base64.getEncoder().encodeToString(pdf)))).click("Ok");
			// the supplier found on the bill becomes a new person
			String dialog = client.output();
			client.click("Neue Person").click("Ok");
			// Ok is clicked on the import dialog, taken from its output before the person dialog
			// opened.
			client.choose("Aufwandkonto", "6500 - Verwaltungsaufwand").click(dialog, "Ok", 0);

			Bill bill = shownBill(client);
			assertEquals("Druckerei Gutenberg AG", bill.supplier.name);
			// The reference is the number on the invoice line.
			assertEquals("4711", bill.yourReference);
			assertEquals(0, new BigDecimal("108.10").compareTo(bill.value));
			assertEquals(0, new BigDecimal("8.1").compareTo(bill.totalPositions.get(0).vatPercent));
			File file = new File(bill.getDirectory(false).get(), "rechnung.pdf");
			// The uploaded file is stored byte for byte in the bill's directory under its upload
			// name.
			assertArrayEquals(pdf, Files.readAllBytes(file.toPath()));
		} finally {
			// destroy runs in finally, so the process ends even when an assertion fails.
			gemini.destroy();
		}
	}

	/**
	 * A bill as a supplier sends it: one line of text for each line.
	 */
	private static byte[] pdf(String... lines) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document();
		PdfWriter.getInstance(document, out);
		document.open();
		for (String line : lines) {
			document.add(new Paragraph(line));
		}
		// Closing the document completes the PDF in the stream before its bytes are taken.
		document.close();
		return out.toByteArray();
	}

	/**
	 * The bill whose page the client shows.
	 */
	private static Bill shownBill(WebClient client) {
		// The first element whose route starts with "/bill/" gives the id: "/bill/42" yields 42.
		String route = client.find(m -> m.get("route") instanceof String r && r.startsWith("/bill/")).get(0).get("route").toString();
		return Backend.read(Bill.class, Integer.valueOf(route.substring("/bill/".length())));
	}
}

/*
 * Renders offers, sales, deliveries and invoices to PDF from their pages, then checks the
 * extracted text for positions, totals and the QR payment part. pdf() clicks the page's PDF
 * action, expects exactly one PDF in the document's directory and reads it back with text(). A
 * static block points the files property to a new temporary directory when the class loads.
 */
package lish.report;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.List;

import lish.DemoDataTest;
import lish.frontend.sale.OfferJobsTest;
import lish.model.document.Document;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

public class DocumentPdfTest extends DemoDataTest {
	static {
		try {
			// Set when the class loads, before any test runs, so each run starts with a new
			// directory; if it cannot be created, loading the class fails.
			System.setProperty("files", Files.createTempDirectory("files").toString());
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
	}

	// the text of the PDF the document page's PDF action keeps with the document's files
	private String pdf(String route, Document<?, ?> document) throws IOException {
		client.open(route + document.id).click("PDF");
		// get() fails if the document has no directory. More than one PDF fails the assertion, so
		// rendering the same invoice twice, as the QR test does, must still leave a single file.
		File[] files = document.getDirectory(false).get().listFiles((d, name) -> name.endsWith(".pdf"));
		assertEquals(1, files.length);
		return text(Files.readAllBytes(files[0].toPath()));
	}

	public static String text(byte[] pdf) throws IOException {
		PdfReader reader = new PdfReader(pdf);
		StringBuilder text = new StringBuilder();
		// PdfReader numbers pages from 1 up to the page count; each page's text ends with a
		// newline.
		for (int page = 1; page <= reader.getNumberOfPages(); page++) {
			text.append(new PdfTextExtractor(reader).getTextFromPage(page)).append('\n');
		}
		return text.toString();
	}

	@Test
	public void documentPdfsHoldPositionsAndTotals() throws IOException {
		String offer = pdf("/offer/", OfferJobsTest.draft(client));
		assertTrue(offer.contains("Ballettschläppchen Leder"), offer);
		assertTrue(offer.contains("Total CHF 89.70"), offer);

		Sale sale = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.delivery)).get(0);
		String saleText = pdf("/sale/", sale);
		assertTrue(saleText.contains("Latein-Tanzschuh Damen"), saleText);
		assertTrue(saleText.contains("Total CHF 377.60"), saleText);

		Delivery delivery = Backend.find(Delivery.class, By.ALL).get(0);
		String deliveryText = pdf("/delivery/", delivery);
		assertTrue(deliveryText.contains("Ballettschläppchen Leder"), deliveryText);

		Invoice receipt = Backend.find(Invoice.class, By.field(Invoice.$.status, Invoice.InvoiceStatus.paid)).get(0);
		String receiptText = pdf("/invoice/", receipt);
		assertTrue(receiptText.contains("Schuhbürste Wildleder"), receiptText);
		assertTrue(receiptText.contains("Total CHF 163.50"), receiptText);
		assertFalse(receiptText.contains("Zahlteil"), "a paid invoice gets no QR bill");
	}

	@Test
	public void totalOfPricesExclVatWithoutVat() throws IOException {
		Offer offer = OfferJobsTest.draft(client);
		offer.pricesInclVat = false;
		Backend.update(offer);
		String text = pdf("/offer/", offer);
		// With prices excluding VAT, the test only checks that a total with two decimals is
		// printed.
		assertTrue(text.matches("(?s).*Total CHF \\d+\\.\\d\\d.*"), text);
	}

	@Test
	public void openInvoiceGetsQrBill() throws IOException {
		Invoice invoice = Backend.find(Invoice.class, By.field(Invoice.$.status, Invoice.InvoiceStatus.open)).get(0);
		// the IBAN of the first start's bank account, entered in the account editor
		List<Account> accounts = Backend.find(Account.class, By.all());
		// Once sorted by number string, the list index of account 1020 selects its row on the
		// accounts page.
		accounts.sort(Comparator.comparing(Account::getNumberString));
		Account bank = accounts.stream().filter(a -> a.number == 1020).findFirst().get();
		String page = client.open("/accounts").output();
		client.select(accounts.indexOf(bank)).click(page, "Konto bearbeiten", 0);
		client.set("IBAN", "CH9300762011623852957").click("Ok");
		invoice.account = bank;
		Backend.update(invoice);

		String text = pdf("/invoice/", invoice);
		assertTrue(text.contains("Zahlteil"), text);
		// The IBAN is printed in groups of four, and the invoice's 377.60 appears on the bill.
		assertTrue(text.contains("CH93 0076 2011 6238 5295 7"), text);
		assertTrue(text.contains("377.60"), text);

		// a QR-IBAN with its QR reference
		BankAccount bankAccount = Backend.read(BankAccount.class, bank.id);
		bankAccount.iban = "CH4431999123000889012";
		Backend.update(bankAccount);
		// Rendered again after the bank account's IBAN is changed; with this IBAN the bill also
		// carries the QR reference checked below.
		text = pdf("/invoice/", invoice);
		assertTrue(text.contains("CH44 3199 9123 0008 8901 2"), text);
		assertTrue(text.contains("00 00000 00000 00000 00000 00026"), text);
	}
}

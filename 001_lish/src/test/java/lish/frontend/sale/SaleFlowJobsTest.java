/*
 * Runs sales through the new-sale and invoice menus on demo data and checks their values,
 * invoices, stock and mail. fill() and newSale() submit the sale editor and return the newest
 * sale, invoices() finds invoices by their link to a sale, and stock() sums an article's quantity
 * over all stock records. A free port is chosen when the class loads and set as mail.smtp.port
 * before the GreenMail extension is built on it. Unit prices used below: Schuhbürste Wildleder
 * 9.50, Schuhanpassung 25.00, Ballettschläppchen Leder 29.90.
 */
package lish.frontend.sale;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import lish.DemoDataTest;
import lish.frontend.purchase.PurchaseTest;
import lish.model.address.Address;
import lish.model.article.Article;
import lish.model.article.ArticlePrice;
import lish.model.document.Email;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * The sale from its creation in the new sale menu to invoice, return and cancellation.
 */
public class SaleFlowJobsTest extends DemoDataTest {
	private static final int SMTP_PORT;

	static {
		// Port 0 asks the system for a free port; the socket is closed at the end of the try,
		// leaving the port free for GreenMail.
		try (ServerSocket socket = new ServerSocket(0)) {
			SMTP_PORT = socket.getLocalPort();
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(SMTP_PORT));
		System.setProperty("mail.smtp.from", "shop@example.com");
		System.setProperty("mail.smtp.password", "geheim");
	}

	/**
	 * Declared after the static block, so SMTP_PORT is already set when this initialiser runs.
	 */
	@RegisterExtension
	static final GreenMailExtension SMTP = new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("shop@example.com", "shop@example.com", "geheim"));

	// fills the sale editor open in the client with a customer (or none) and one article position
	private Sale fill(String customer, String articleName, String qty) {
		// Counting the sales beforehand lets the assertion below prove that exactly one sale was
		// added.
		int count = Backend.find(Sale.class, By.ALL).size();
		// A null customer leaves the field empty, as for direct sales and receipts.
		if (customer != null) {
			client.lookup("Kunde", customer);
		}
		client.set("Artikelnr.", article(articleName).number);
		client.set("Menge", qty).click("Ok");
		assertNull(client.error(), client.output());
		List<Sale> sales = Backend.find(Sale.class, By.ALL);
		assertEquals(count + 1, sales.size(), "the sale is saved");
		// The highest id is taken as the sale just saved.
		return sales.stream().max((a, b) -> a.id.compareTo(b.id)).get();
	}

	private Sale newSale(String type, String customer, String articleName, String qty) {
		// Maps the type key to the label of the sale type choice; only these four keys are used.
		String text = Map.of("delivery", "Lieferauftrag", "direct", "Direktverkauf", "project", "Projekt", "service", "Serviceauftrag").get(type);
		client.open("/sales").click("Auftrag erfassen").choose("Auftragsart", text).click("Ok");
		return fill(customer, articleName, qty);
	}

	private static Article article(String name) {
		return Backend.find(Article.class, By.field(Article.$.name, name)).get(0);
	}

	private static BigDecimal stock(String articleName) {
		Article article = article(articleName);
		// Sums the quantities over all StockQty records of the article, whichever stock they
		// belong to.
		return Backend.find(StockQty.class, By.ALL).stream().filter(q -> q.article.id.equals(article.id)).map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	private static List<Invoice> invoices(Sale sale) {
		// Every invoice that lists the sale among its sales, in the order the backend returns
		// them.
		return Backend.find(Invoice.class, By.ALL).stream().filter(i -> i.sales.stream().anyMatch(s -> s.sale.id.equals(sale.id))).toList();
	}

	@Test
	public void newSaleOfEachType() {
		// 3 × 9.50 = 28.50.
		Sale delivery = newSale("delivery", "Tanzschule", "Schuhbürste Wildleder", "3");
		assertEquals(Sale.SaleType.delivery, delivery.saleType);
		assertEquals(0, new BigDecimal("28.50").compareTo(delivery.value));
		assertEquals(1, Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery)).size(), "a delivery sale carries its delivery");

		for (String type : List.of("project", "service")) {
			Sale sale = newSale(type, "Tanzschule", "Schuhanpassung", "2");
			assertEquals(Sale.SaleType.valueOf(type), sale.saleType);
			// 2 × 25.00 = 50.00; project and service sales get no delivery.
			assertEquals(0, new BigDecimal("50.00").compareTo(sale.value));
			assertTrue(Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).isEmpty());
			assertTrue(client.output().contains("/sale/" + sale.id), "the new sale is shown");
		}
	}

	@Test
	public void presetMinimumQuantityTakesItsPrice() {
		// base price 1.30, from 10 1.10, from 100 1.00; the position's quantity is preset to the minimum 5
		Article article = PurchaseTest.article("Schuhspanner", "0.30", new BigDecimal(5));
		// Each tier adds a price that applies from its minimum quantity on.
		for (String[] tier : new String[][] { { "10", "1.10" }, { "100", "1.00" } }) {
			ArticlePrice price = new ArticlePrice();
			price.minQty = new BigDecimal(tier[0]);
			price.price = new BigDecimal(tier[1]);
			price.currency = "CHF";
			article.prices.add(price);
		}
		Backend.update(article);
		client.open("/sales").click("Auftrag erfassen").choose("Auftragsart", "Projekt").click("Ok");
		client.lookup("Kunde", "Tanzschule").set("Artikelnr.", article.number).click("Ok");
		assertNull(client.error(), client.output());
		Sale sale = Backend.find(Sale.class, By.ALL).stream().max((a, b) -> a.id.compareTo(b.id)).get();
		// No quantity is entered, and the preset 5 stays below the first tier of 10, so the value
		// is 5 × 1.30 = 6.50.
		assertEquals(0, new BigDecimal("6.50").compareTo(sale.value), sale.value.toString());
	}

	@Test
	public void directSaleTakesGoodsFromStockAndIsPaid() {
		BigDecimal before = stock("Schuhbürste Wildleder");
		Sale sale = newSale("direct", null, "Schuhbürste Wildleder", "2");
		assertEquals(Sale.SaleStatus.closed, sale.status);
		// The stock falls by exactly the 2 sold.
		assertEquals(0, before.subtract(new BigDecimal(2)).compareTo(stock("Schuhbürste Wildleder")));
		Invoice invoice = invoices(sale).get(0);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		// 2 × 9.50 = 19.00, already paid.
		assertEquals(0, new BigDecimal("19.00").compareTo(invoice.value));
	}

	@Test
	public void directInvoiceIsOpen() {
		client.open("/invoices").click("Neue Rechnung");
		Sale sale = fill("Tanzschule", "Schuhanpassung", "1");
		Invoice invoice = invoices(sale).get(0);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		// One fitting, open for the full amount.
		assertEquals(0, new BigDecimal("25.00").compareTo(invoice.getValueOpen()));
	}

	@Test
	public void cashReceiptIsPaid() {
		client.open("/invoices").click("Neue Quittung");
		Sale sale = fill(null, "Schuhanpassung", "1");
		assertEquals(Invoice.InvoiceStatus.paid, invoices(sale).get(0).status);
	}

	@Test
	public void saleIsEdited() {
		Sale sale = newSale("service", "Meier", "Schuhanpassung", "1");
		client.open("/sale/" + sale.id).click("Auftrag bearbeiten");
		// After saving, the value is 4 × 25.00 = 100.00.
		client.set("Menge", "4");
		// the customer's address picked as invoice address
		String address = Address.of(sale.address).renderAsLine();
		// The customer lookup is repeated to offer the address choices, and the choice that shows
		// the sale's address under the invoice address field is activated.
		client.lookup("Kunde", "Meier").activate((String) client.find(m -> address.equals(m.get("text")) && m.get("ui").toString().contains("Rechnungsadresse")).get(0).get("id"));
		client.set("Notiz", "Termin im Mai").click("Ok");
		sale = Backend.read(Sale.class, sale.id);
		assertEquals("Termin im Mai", sale.note);
		assertEquals(0, new BigDecimal("100.00").compareTo(sale.value));
		// Picking the main address as the invoice address stores a copy equal to it.
		assertEquals(sale.address, sale.invAddress);
		// and set back to the main address
		client.open("/sale/" + sale.id).click("Auftrag bearbeiten");
		// "Wie Hauptadresse" clears the invoice address back to null.
		client.activate((String) client.find(m -> "Wie Hauptadresse".equals(m.get("text")) && m.get("ui").toString().contains("Rechnungsadresse")).get(0).get("id")).click("Ok");
		assertNull(Backend.read(Sale.class, sale.id).invAddress);
	}

	@Test
	public void confirmationIsMailed() throws Exception {
		Sale sale = newSale("service", "Meier", "Schuhanpassung", "1");
		client.open("/sale/" + sale.id).click("Auftragsbestätigung");
		// The checkbox makes the confirmation go out by mail as well.
		client.set("E-Mail", "anna@example.com").set("Bestätigung per E-Mail senden", true).click("Ok");
		assertNull(client.error(), client.output());

		assertEquals(1, SMTP.getReceivedMessages().length);
		assertEquals("anna@example.com", ((jakarta.mail.internet.InternetAddress) SMTP.getReceivedMessages()[0].getAllRecipients()[0]).getAddress());
		assertTrue(SMTP.getReceivedMessages()[0].getSubject().endsWith(sale.number));
		// The confirmation leaves the sale's status unchanged, and the mail is stored once as an
		// Email record.
		assertEquals(Sale.SaleStatus.open, Backend.read(Sale.class, sale.id).status);
		assertEquals(1, Backend.find(Email.class, By.ALL).size());
	}

	@Test
	public void saleIsInvoiced() {
		Sale sale = newSale("project", "Tanzschule", "Schuhanpassung", "2");
		// Ok without changes invoices the full 2 fittings.
		client.open("/sale/" + sale.id).click("Rechnung erstellen").click("Ok");
		assertNull(client.error(), client.output());
		Invoice invoice = invoices(sale).get(0);
		assertEquals(Invoice.InvoiceStatus.open, invoice.status);
		assertEquals(0, new BigDecimal("50.00").compareTo(invoice.value));
		assertEquals(0, new BigDecimal("50.00").compareTo(Backend.read(Sale.class, sale.id).valueInvoiced));

		// the invoice of one open sale edits that sale
		client.open("/invoice/" + invoice.id);
		assertTrue(client.enabled(client.output(), "Auftrag bearbeiten", 0));
		// The note saved from the invoice page lands on the sale.
		client.click("Auftrag bearbeiten").set("Notiz", "nachgeliefert").click("Ok");
		assertEquals("nachgeliefert", Backend.read(Sale.class, sale.id).note);
	}

	@Test
	public void invoiceIsCancelled() {
		// other sales of the demo data have open invoices
		Sale sale = newSale("project", "Tanzschule", "Schuhanpassung", "2");
		// The sale is invoiced first so that its own invoice can be cancelled.
		client.open("/sale/" + sale.id).click("Rechnung erstellen").click("Ok");
		client.open("/invoice/" + invoices(sale).get(0).id).click("Stornieren").click("Ok");
		assertNull(client.error(), client.output());
		assertEquals(Invoice.InvoiceStatus.cancelled, invoices(sale).get(0).status);
		// Cancelling resets the position's invoiced quantity to zero.
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Sale.class, sale.id).positions.get(0).qtyInvoiced), "nothing is left invoiced");
	}

	@Test
	public void saleIsPaidOnItsOpenInvoice() {
		Sale sale = newSale("project", "Tanzschule", "Schuhanpassung", "2");
		// The first invoice bills 1 of the 2 fittings (25.00), and the second bills the remaining
		// one.
		client.open("/sale/" + sale.id).click("Rechnung erstellen").set("Verrechnen", "1").click("Ok");
		client.open("/sale/" + sale.id).click("Rechnung erstellen").click("Ok");
		// the newer invoice is paid, the payment of the sale goes to the older one still open
		client.open("/invoice/" + invoices(sale).get(1).id).click("Zahlung erfassen").choose("Konto", "1020 - Bank").click("Ok");
		// The sale's payment then has to go to the older invoice, the only one still open.
		client.open("/sale/" + sale.id).click("Zahlung erfassen").choose("Konto", "1020 - Bank").click("Ok");
		assertNull(client.error(), client.output());
		assertTrue(invoices(sale).stream().allMatch(invoice -> invoice.status == Invoice.InvoiceStatus.paid), client.output());
	}

	@Test
	public void invoiceIsDueByTheCustomersPaymentDays() {
		Sale sale = newSale("project", "Tanzschule", "Schuhanpassung", "1");
		Person customer = Backend.read(Person.class, sale.customer.id);
		// Payment terms of 20 days on the customer.
		customer.paymentInDays = 20;
		Backend.update(customer);
		// the sale has no payment days of its own
		sale.paymentInDays = null;
		Backend.update(sale);
		client.open("/sale/" + sale.id).click("Rechnung erstellen").click("Ok");
		Invoice invoice = invoices(sale).get(0);
		// With the sale's own days set to null, the due date follows the customer's 20 days.
		assertEquals(invoice.date.plusDays(20), invoice.dueDate);
	}

	@Test
	public void goodsAreReturned() {
		Sale sale = newSale("direct", null, "Ballettschläppchen Leder", "2");
		BigDecimal before = stock("Ballettschläppchen Leder");
		// Takes 1 of the 2 pieces sold back into the stock named "Lager".
		client.open("/sale/" + sale.id).click("Rücknahme");
		client.choose("Lager", "Lager").set("Rücknahmemenge", "1").click("Ok");
		assertNull(client.error(), client.output());

		sale = Backend.read(Sale.class, sale.id);
		// The return adds a second position, so the value drops from 59.80 to 29.90 and the stock
		// rises by 1.
		assertEquals(2, sale.positions.size());
		assertEquals(0, new BigDecimal("29.90").compareTo(sale.value));
		assertEquals(0, before.add(BigDecimal.ONE).compareTo(stock("Ballettschläppchen Leder")));
	}

	@Test
	public void saleIsCancelledWithItsInvoice() {
		Sale sale = newSale("delivery", "Tanzschule", "Schuhbürste Wildleder", "1");
		// Cancelling the delivery sale cancels the invoice found for it and its delivery as well,
		// and leaves nothing invoiced.
		client.open("/sale/" + sale.id).click("Stornieren");
		assertEquals(Sale.SaleStatus.cancelled, Backend.read(Sale.class, sale.id).status);
		assertEquals(0, BigDecimal.ZERO.compareTo(Backend.read(Sale.class, sale.id).valueInvoiced), "the reversal leaves nothing invoiced");
		assertEquals(Invoice.InvoiceStatus.cancelled, invoices(sale).get(0).status);
		assertEquals(Delivery.DeliveryStatus.cancelled, Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0).status);
	}
}

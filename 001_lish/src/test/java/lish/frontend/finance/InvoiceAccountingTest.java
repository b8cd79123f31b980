/*
 * Drives the invoice lifecycle through the web client against one database that all tests share,
 * so the @Order values matter: each test relies on invoices and bookings left by the earlier ones.
 * The static block finds a free SMTP port and sets the mail and file properties before the
 * GreenMail extension and the application read them. The @BeforeAll method creates the business
 * year, the bank account and a customer. invoice() then books direct sales for that customer, and
 * later tests find those invoices by status or take the newest by id. The bank balance adds up
 * across tests: 50 after the payments of test 2, and 125 after the statement of test 5.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import lish.WebClient;
import lish.backend.common.NextNumberTransaction;
import lish.backend.dev.TanzshopDataCreator;
import lish.backend.document.DirectSaleTransaction;
import lish.backend.document.SaveDboTransaction;
import lish.model.article.Article;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;
import lish.model.finance.DunningLevel;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import net.codecrete.qrbill.generator.Bill;

/**
 * Invoices after the sale: mail, payment, storno, reminder, bank statement and VAT declaration.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class InvoiceAccountingTest extends AccountingTestBase {

	/**
	 * Port of the GreenMail server, chosen when the class loads and also given to the application
	 * as mail.smtp.port.
	 */
	private static final int SMTP_PORT;
	/**
	 * Temporary directory handed to the application as the "files" property; the VAT export is
	 * read back from its "out" subdirectory.
	 */
	private static final String FILES;

	static {
		// Port 0 lets the operating system pick a free port, and the try-with-resources closes the
		// socket again so that GreenMail can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			SMTP_PORT = socket.getLocalPort();
			FILES = Files.createTempDirectory("lish-files").toString();
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
		// Static initialisers run in textual order, so these properties and SMTP_PORT are set
		// before the SMTP field below builds its server setup on that port.
		System.setProperty("mail.smtp.host", "127.0.0.1");
		System.setProperty("mail.smtp.port", String.valueOf(SMTP_PORT));
		System.setProperty("mail.smtp.from", "shop@example.com");
		System.setProperty("mail.smtp.password", "geheim");
		System.setProperty("files", FILES);
	}

	/**
	 * The mail user's login and password match mail.smtp.from and mail.smtp.password, so the
	 * application can authenticate against the test server.
	 */
	@RegisterExtension
	static final GreenMailExtension SMTP = new GreenMailExtension(new ServerSetup(SMTP_PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("shop@example.com", "shop@example.com", "geheim"));

	/**
	 * The same IBAN goes into the bank account, the QR bill reference and the camt statement, so
	 * the imported statement belongs to the account whose balance the tests check.
	 */
	private static final String IBAN = "CH9300762011623852957";

	/**
	 * Saved customer shared by every test; its id is what the invoice queries filter on.
	 */
	private static Person customer;

	/**
	 * Runs once before all tests; the count assertion below expects that no business year existed
	 * before.
	 */
	@BeforeAll
	public static void yearBankAndCustomer() {
		// The business year spans the current calendar year, so documents dated today fall inside
		// it.
		int year = LocalDate.now().getYear();
		WebClient client = client().open("/businessYears");
		client.click("Neues Geschäftsjahr", 0);
		client.set("Start", "01.01." + year).set("Ende", "31.12." + year);
		client.choose("MwSt-Abrechnung", "Effektive Methode").set("UID", "CHE-123.456.788").click("Ok");
		assertEquals(1, Backend.count(BusinessYear.class, By.all()), client.output());

		client.open("/accounts");
		client.click("Neues Konto", 0);
		client.choose("Kontoart", "Bank");
		// Creates the bank account whose balance bank() reads later.
		client.set("Name", "Postkonto").set("IBAN", IBAN).click("Ok");
		assertNull(client.error(), client.output());

		// Stores the demo data; invoice() later looks up its article by name among the stored
		// articles.
		Backend.execute(new TanzshopDataCreator());

		Person person = new Person();
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person.name = "Muster";
		person.firstName = "Eva";
		person.email = "eva@example.com";
		person.address.names = "Eva Muster";
		person.address.street = "Dorfstrasse 1";
		person.address.zip = "8000";
		person.address.city = "Zürich";
		person.address.country = "CH";
		person.isCustomer = true;
		// Keeps the saved instance, because only that instance carries the id used by
		// By.field(Invoice.$.customer, customer).
		customer = Backend.execute(new SaveDboTransaction<>(person));
	}

	/**
	 * Reads the account anew on each call, so its saldo includes every booking made since.
	 */
	private static Account bank() {
		return Backend.find(Account.class, By.field(Account.$.name, "Postkonto")).get(0);
	}

	/**
	 * A direct sale paid by invoice, as DirectSaleCreator.InvoiceCreator saves it.
	 */
	static Invoice invoice(int fittings) {
		// Builds a closed direct sale with one position of the given number of fittings at 25.00
		// each: invoice(2) yields 50.00, invoice(1) 25.00 and invoice(3) 75.00.
		Sale sale = new Sale();
		sale.init(customer);
		sale.saleType = Sale.SaleType.direct;
		sale.status = Sale.SaleStatus.closed;
		sale.paymentType = Person.PaymentType.invoice;
		// The account is taken from the selection offered for the payment type and passed on as
		// the account of the direct sale transaction.
		sale.account = Sale.getAccountSelection(sale.paymentType);
		sale.address = customer.address.toLine();
		sale.email = customer.email;
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.setArticle(Backend.find(Article.class, By.field(Article.$.name, "Schuhanpassung")).get(0), BigDecimal.valueOf(fittings));
		BusinessPosition.addPosition(sale.positions, position);
		sale = Backend.execute(new DirectSaleTransaction(sale, (Account) sale.account.selectedValue));
		// The transaction returns the sale, not the invoice, so the invoice is looked up
		// afterwards; the highest id among the customer's invoices is taken as the one just
		// created.
		List<Invoice> invoices = Backend.find(Invoice.class, By.field(Invoice.$.customer, customer));
		return invoices.stream().max((a, b) -> a.id.compareTo(b.id)).get();
	}

	@Test
	@Order(1)
	public void mailInvoice() throws Exception {
		// The 50.00 invoice created here is the one that test 2 pays.
		Invoice invoice = invoice(2);
		WebClient client = client().open("/invoice/" + invoice.id);
		client.click("Per E-Mail senden");
		client.set("E-Mail", "eva@example.com").click("Ok");
		assertNull(client.error(), client.output());

		// Exactly one mail is expected: the invoice mail sent just above.
		MimeMessage[] mails = SMTP.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("eva@example.com", ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
		assertTrue(mails[0].getSubject().endsWith(invoice.number), mails[0].getSubject());
		// The raw message is searched for the PDF content type instead of walking through its MIME
		// parts.
		assertTrue(GreenMailUtil.getWholeMessage(mails[0]).contains("application/pdf"));
		// the changed address is kept on the invoice
		assertEquals("eva@example.com", Backend.read(Invoice.class, invoice.id).email);
	}

	@Test
	@Order(2)
	public void payPartlyThenFully() {
		// The customer's first invoice is the 50.00 invoice from test 1.
		Invoice invoice = Backend.find(Invoice.class, By.field(Invoice.$.customer, customer)).get(0);
		// the payment is offered for the open invoice selected, and no more once nothing is selected
		WebClient client = client();
		String list = client.open("/invoices").output();
		String number = invoice.number;
		// The table rows are taken from the client's output, and the row that shows the invoice
		// number is selected by its index.
		List<?> rows = (List<?>) client.find(m -> m.get("tableContent") != null).get(0).get("tableContent");
		client.select(rows.indexOf(rows.stream().filter(row -> row.toString().contains(number)).findFirst().get()));
		assertTrue(client.enabled(list, "Zahlung erfassen", 0));
		String payment = client.id("Zahlung erfassen");
		// select() without an index clears the selection, and the update it returns must disable
		// the payment action.
		assertFalse(client.select().find(m -> m.get(payment) instanceof Map<?, ?> change && Boolean.FALSE.equals(change.get("enabled"))).isEmpty(), client.output());

		client.open("/invoice/" + invoice.id).click("Zahlung erfassen");
		// A payment of 20.00 on 50.00 leaves 30.00 open and sets the status to partly.
		client.set("Zahlung", "20.00").click("Ok");
		assertNull(client.error(), client.output());
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.partly, invoice.status);
		assertEquals(0, new BigDecimal("30").compareTo(invoice.getValueOpen()));

		// the open rest is proposed
		client.open("/invoice/" + invoice.id).click("Zahlung erfassen").click("Ok");
		// The proposed 30.00 was accepted unchanged, which settles the invoice.
		invoice = Backend.read(Invoice.class, invoice.id);
		assertEquals(Invoice.InvoiceStatus.paid, invoice.status);
		assertEquals(0, invoice.getValueOpen().signum());
		// 50 = 20.00 + 30.00, both paid into the bank account.
		assertEquals(0, new BigDecimal("50").compareTo(bank().saldo));
	}

	@Test
	@Order(3)
	public void cancelInvoiceAndJournalStornoFilter() {
		// One fitting, so the invoice is 25.00 gross.
		Invoice invoice = invoice(1);
		WebClient client = client().open("/invoice/" + invoice.id);
		client.click("Stornieren");
		client.click("Ok");
		assertNull(client.error(), client.output());
		assertEquals(Invoice.InvoiceStatus.cancelled, Backend.read(Invoice.class, invoice.id).status);

		// the cancelled bookings and their stornos show only on demand
		String journal = client.click("Journal").output();
		// The number is searched with quotes around it, so only a whole value in the output
		// matches and not part of a longer one.
		assertFalse(journal.contains("\"" + invoice.number + "\""), journal);
		client.set("Stornos anzeigen", true);
		assertTrue(client.output().contains("\"" + invoice.number + "\""), client.output());
		// -23.13 is the net reversal: 25.00 / 1.081, at the 8.10 rate checked in the VAT test, is
		// 23.127, which rounds to 23.13.
		assertTrue(client.output().contains("\"-23.13\""), client.output());
	}

	@Test
	@Order(4)
	public void reminderWithDunningLevels() {
		// Three fittings give 75.00, the amount the reminder list shows.
		Invoice invoice = invoice(3);
		WebClient client = client().open("/invoice/" + invoice.id).click("Mahnen");
		// "Mahnstufe" sets the level of the reminder itself, and "Stufe" sets the level of its
		// position, as the assertions below check.
		client.choose("Mahnstufe", "2. Mahnung");
		client.choose("Stufe", "1. Mahnung");
		client.click("Ok");
		assertNull(client.error(), client.output());

		// the paid and the cancelled invoice are not reminded
		Reminder reminder = Backend.find(Reminder.class, By.all()).get(0);
		// The first reminder found is taken as the one just made; it has the second level, while
		// its single position keeps the first.
		assertEquals(DunningLevel.second, reminder.dunningLevel);
		assertEquals(1, reminder.positions.size());
		assertEquals(invoice.id, reminder.positions.get(0).invoice.id);
		assertEquals(DunningLevel.first, reminder.positions.get(0).dunningLevel);

		// the list is in the menu in dev mode
		String list = client.click("Mahnungen").output();
		// The list row shows the reminder's number and the 75.00 of its invoice.
		assertTrue(list.contains("\"" + reminder.number + "\"") && list.contains("\"75.00\""), list);
		String page = client.open("/reminder/" + reminder.id).output();
		assertTrue(page.contains("Mahnung " + reminder.number) && page.contains("Eva Muster"), page);
	}

	@Test
	@Order(5)
	public void bankStatementPaysInvoice() {
		// After tests 2 to 4, the 75.00 invoice from test 4 is the customer's only open invoice.
		Invoice invoice = Backend.find(Invoice.class, By.field(Invoice.$.customer, customer).and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open))).get(0);
		// the reference the QR bill of the invoice carries
		Bill bill = new Bill();
		bill.setAccount(IBAN);
		// Non-digits are stripped from the invoice number, and the library turns the rest into an
		// ISO 11649 creditor reference.
		bill.createAndSetCreditorReference(invoice.number.replaceAll("\\D", ""));
		// A minimal camt.053 statement with one credit entry of 75.00, booked today on the shop's
		// IBAN and carrying that reference.
		String camt = """
				<?xml version="1.0" encoding="UTF-8"?>
				<Document xmlns="urn:iso:std:iso:20022:tech:xsd:camt.053.001.04">
				<BkToCstmrStmt><Stmt><Acct><Id><IBAN>%s</IBAN></Id></Acct>
				<Ntry><Amt Ccy="CHF">75.00</Amt><CdtDbtInd>CRDT</CdtDbtInd><BookgDt><Dt>%s</Dt></BookgDt>
				<NtryDtls><TxDtls><RmtInf><Strd><CdtrRefInf><Ref>%s</Ref></CdtrRefInf></Strd></RmtInf></TxDtls></NtryDtls></Ntry>
				</Stmt></BkToCstmrStmt></Document>
				""".formatted(IBAN, LocalDate.now(), bill.getReference());

		WebClient client = client().open("/files").click("Importieren");
		// The upload is given as a list of maps, each holding a file name and its Base64 content.
		client.set("Datei", List.of(Map.of("name", "auszug.xml", "content", Base64.getEncoder().encodeToString(camt.getBytes(StandardCharsets.UTF_8)))));
		client.click("Ok");
		assertEquals("1 Zahlungen verbucht", client.message(), client.output());
		assertEquals(Invoice.InvoiceStatus.paid, Backend.read(Invoice.class, invoice.id).status);
		// 125 = the 50 from test 2 plus the 75.00 of this statement.
		assertEquals(0, new BigDecimal("125").compareTo(bank().saldo));
	}

	@Test
	@Order(6)
	public void vatDeclarationExport() throws IOException {
		// First day of the current quarter, and till is its last day: for a day in the second
		// quarter, from is the first of April and till the thirtieth of June.
		LocalDate from = LocalDate.now().with(IsoFields.DAY_OF_QUARTER, 1);
		LocalDate till = from.plusMonths(3).minusDays(1);
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd.MM.yyyy");
		WebClient client = client().open("/files").click("MwSt-Abrechnung exportieren");
		// an empty date is refused, nothing is exported
		client.set("Periode von", "");
		// The required-field message appears as soon as the field is emptied.
		assertTrue(client.output().contains("erforderlich"), client.output());
		assertNull(client.click("Ok").error(), client.output());
		client.set("Periode von", from.format(format)).set("Periode bis", till.format(format)).click("Ok");
		assertNull(client.error(), client.output());
		// LocalDate.toString gives ISO dates, so the name is vat_ followed by both bounds in
		// yyyy-MM-dd form.
		String name = "vat_" + from + "_" + till + ".xml";
		assertTrue(client.output().contains(name), client.output());

		// net turnover of the demo receipt (151.25) and invoice (349.31) and of the invoices of
		// 50.00 (46.25) and 75.00 (69.38); the cancelled one nets to zero
		String xml = Files.readString(Path.of(FILES, "out", name)).replaceAll(">\\s+<", "><");
		// Whitespace between tags was removed so the checks don't depend on indentation; the UID
		// entered as CHE-123.456.788 appears without separators.
		assertTrue(xml.contains("<uid>CHE123456788</uid>"), xml);
		// 616.19 = 151.25 + 349.31 + 46.25 + 69.38; for example, 75.00 / 1.081 = 69.38.
		assertTrue(xml.contains("<totalConsideration>616.19</totalConsideration>"), xml);
		assertTrue(xml.contains("<suppliesPerTaxRate><taxRate>8.10</taxRate><turnover>616.19</turnover></suppliesPerTaxRate>"), xml);
	}
}

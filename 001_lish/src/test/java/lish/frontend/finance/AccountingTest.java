/*
 * Runs the accounting pages in a fixed order, since each test builds on the state the one before
 * left. The first opens a first business year, closes it with a booking and opens the following
 * one, the second adds and edits accounts in that later year, the third books in it, the fourth
 * reads the reports, and the fifth sets an opening to zero. The amounts carry over: cash opens at
 * 1000, a closing booking of 200 raises it to 1200 for the following year, and a rent booking of
 * 150 brings it to 1050. The helpers look up accounts by number and compute an account's row as
 * the accounts page sorts them.
 */
package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lish.WebClient;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Without this order the later tests would find no business year and no bookings.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class AccountingTest extends AccountingTestBase {

	private static final String BUSINESS_YEAR_ACTION = "Neues Geschäftsjahr";
	private static final String ACCOUNT_ACTION = "Neues Konto";

	static Account account(int number) {
		// get(0) throws if no account has this number.
		return Backend.find(Account.class, By.field(Account.$.number, number)).get(0);
	}

	static BigDecimal opening(int number, BusinessYear year) {
		return account(number).getOpeningSaldo(year);
	}

	/**
	 * Rows follow the number as text: the group 10 comes before 1000 because it is its prefix, and
	 * 3500 after 2979.
	 */
	private static int row(int number) {
		List<Account> accounts = Backend.find(Account.class, By.all());
		accounts.sort(Comparator.comparing(Account::getNumberString));
		return accounts.indexOf(accounts.stream().filter(a -> a.number == number).findFirst().get());
	}

	@Test
	@Order(1)
	public void openFirstAndFollowingBusinessYear() {
		WebClient client = client().open("/businessYears");
		// Index 0 picks the first button with this label.
		client.click(BUSINESS_YEAR_ACTION, 0);
		String form = client.output();
		// the dialog fits a window 1400 px wide: a column of a form takes columnWidth / 8 rem and 0.7 rem between
		for (Map<?, ?> content : client.find(m -> m.get("columnWidth") != null)) {
			// A form column takes columnWidth / 8 rem plus 0.7 rem, at 16 px per rem: 2 columns of
			// width 40 give 2 x (5 + 0.7) = 11.4 rem, or 182.4 px.
			double rem = ((Number) content.get("columns")).doubleValue() * (((Number) content.get("columnWidth")).doubleValue() / 8 + 0.7);
			assertTrue(rem * 16 < 1400, content.toString());
		}
		// a name of neither four nor seven characters is marked on the name
		assertTrue(client.set("Name", "25").output().contains("Name ungültig"), client.output());
		client.set("Start", "01.01.2025").set("Ende", "31.12.2025");
		// name, start, end, then the openings of cash and bank
		client.set(form, 3, "1000");
		client.set(form, 4, "5000");
		client.choose("MwSt-Abrechnung", "Effektive Methode").set("UID", "CHE-123.456.788");
		client.click("Ok");
		assertNull(client.error(), client.output());

		// get(0) is the first year, as it is the only one so far.
		BusinessYear first = Backend.find(BusinessYear.class, By.all()).get(0);
		assertEquals("2025", first.name);
		assertEquals(0, new BigDecimal("1000").compareTo(opening(1000, first)));
		assertEquals(0, new BigDecimal("5000").compareTo(opening(1020, first)));
		// the equity takes the difference, so the opening account nets to zero
		assertEquals(0, new BigDecimal("-6000").compareTo(opening(2800, first)));
		assertEquals(VatMethod.VatMethodType.effectiveReporting, Backend.find(VatMethod.class, By.all()).get(0).vatMethodType);

		// a second year is refused while the first is open
		client.open("/businessYears");
		// The first button with this label is disabled.
		assertFalse(client.enabled(client.output(), BUSINESS_YEAR_ACTION, 0));

		// the program has no closing yet: the year is closed with a closing booking
		AccountTrx closing = new AccountTrx();
		closing.type = AccountTrx.AccountTrxType.closing;
		closing.date = first.end;
		// The closing books 200 from 2979 to cash, so cash ends the first year at 1000 + 200 =
		// 1200.
		closing.amount = new BigDecimal("200");
		closing.sollAccount = account(1000);
		closing.habenAccount = account(2979);
		Long closingId = Backend.execute(new AccountTransaction(closing));
		// The year counts as closed only once its closeTrx points to that booking.
		first.closeTrx = AccountTrx.AccountTrxRef.of(closingId);
		Backend.update(first);

		client.open("/businessYears");
		client.click(BUSINESS_YEAR_ACTION, 0);
		// The dialog needs no input; it proposes the year that follows.
		client.click("Ok");
		assertNull(client.error(), client.output());
		BusinessYear second = Backend.find(BusinessYear.class, By.field(BusinessYear.$.name, "2026")).get(0);
		// The new year starts on the day after the first one ended.
		assertEquals(LocalDate.of(2026, 1, 1), second.start);
		// the openings come from the balances at the end of the year before
		assertEquals(0, new BigDecimal("1200").compareTo(opening(1000, second)));
		assertEquals(0, new BigDecimal("5000").compareTo(opening(1020, second)));

		client.open("/businessYears");
		assertTrue(client.output().contains("\"2025\"") && client.output().contains("\"2026\""), client.output());
	}

	@Test
	@Order(2)
	public void createEditDeactivateAndRecalculateAccounts() {
		WebClient client = client().open("/accounts");
		client.click(ACCOUNT_ACTION, 0);
		String form = client.output();
		client.choose("Kontoart", "Bank");
		client.set("Name", "Postkonto").set("IBAN", "CH9300762011623852957");
		// Field 2 of the form is the opening of the new account.
		client.set(form, 2, "300");
		client.click("Ok");
		assertNull(client.error(), client.output());
		Account bank = Backend.find(Account.class, By.field(Account.$.name, "Postkonto")).get(0);
		// The bank account receives number 1001 without one being entered.
		assertEquals(1001, bank.number);
		assertEquals("CH9300762011623852957", Backend.read(BankAccount.class, bank.id).iban);
		BusinessYear year = Backend.find(BusinessYear.class, By.field(BusinessYear.$.name, "2026")).get(0);
		// The opening is stored for the open, later year.
		assertEquals(0, new BigDecimal("300").compareTo(opening(bank.number, year)));

		client.open("/accounts");
		client.click(ACCOUNT_ACTION, 0);
		client.choose("Kontoart", "Kasse");
		client.set("Name", "Ladenkasse").click("Ok");
		assertNull(client.error(), client.output());

		client.open("/accounts");
		client.click(ACCOUNT_ACTION, 0);
		client.choose("Kontoart", "Erfolgskonto");
		client.set("Nummer", "3500").set("Name", "Kurse").click("Ok");
		assertNull(client.error(), client.output());
		// A result account is no balance account.
		assertFalse(account(3500).isBalance());

		String page = client.open("/accounts").output();
		client.select(row(bank.number));
		// The button is found on the page output taken before the row was selected.
		client.click(page, "Konto bearbeiten", 0);
		client.set("Name", "Postfinance").click("Ok");
		assertEquals("Postfinance", account(bank.number).name);

		// a group and an essential account can't be deactivated
		page = client.open("/accounts").output();
		client.select(row(10));
		// Index -1 takes the last button with this label.
		assertFalse(client.enabled(page, "Deaktivieren", -1));
		client.select(row(2800));
		assertFalse(client.enabled(page, "Deaktivieren", -1));
		Account ladenkasse = Backend.find(Account.class, By.field(Account.$.name, "Ladenkasse")).get(0);
		client.select(row(ladenkasse.number));
		assertTrue(client.enabled(page, "Deaktivieren", -1));
		client.click(page, "Deaktivieren", 0);
		assertFalse(account(ladenkasse.number).isActive());

		// a saldo gone wrong is computed again from the bookings
		Account cash = account(1000);
		cash.saldo = new BigDecimal("1");
		Backend.update(cash);
		client.click(page, "Saldi neu berechnen", 0);
		// The recalculation ignores the stored saldo: opening 1200 and no bookings give 1200
		// again.
		assertEquals(0, new BigDecimal("1200").compareTo(account(1000).saldo));

		// the account's journal
		client.open("/accounts").row(row(bank.number));
		assertTrue(client.output().contains("Eröffnung"), client.output());
	}

	@Test
	@Order(3)
	public void manualBookingAndJournal() {
		WebClient client = client();
		String journal = client.click("Journal").output();
		client.click(journal, "Neue Buchung", 0);
		String form = client.output();
		// date, amount, description
		client.set(form, 0, "15.03.2026");
		client.set(form, 1, "150");
		client.set(form, 2, "Miete März");
		client.choose("Soll", "6000 - Raumaufwand");
		client.choose("Haben", "1000 - Kasse");
		client.click("Ok");
		assertNull(client.error(), client.output());
		// Cash is credited 150 (1200 - 150 = 1050) and expense 6000 is debited 150.
		assertEquals(0, new BigDecimal("1050").compareTo(account(1000).saldo));
		assertEquals(0, new BigDecimal("150").compareTo(account(6000).saldo));

		// a booking in the closed year is refused with its message
		client.click(journal, "Neue Buchung", 0);
		form = client.output();
		client.set(form, 0, "15.03.2025");
		client.set(form, 1, "10");
		client.choose("Soll", "6000 - Raumaufwand");
		client.choose("Haben", "1000 - Kasse");
		client.click("Ok");
		assertTrue(String.valueOf(client.error()).contains("Buchungsdatum muss nach der letzten Abschlussbuchung liegen"), client.output());
		// The refused booking leaves expense 6000 at 150.
		assertEquals(0, new BigDecimal("150").compareTo(account(6000).saldo));

		// the journal of 2026 shows the booking, the one of 2025 doesn't
		journal = client.click("Journal").output();
		assertTrue(journal.contains("Miete März"), journal);
		// Choosing the earlier year filters the journal to it.
		client.choose("Geschäftsjahr", "2025");
		assertFalse(client.output().contains("Miete März"), client.output());
	}

	@Test
	@Order(4)
	public void balanceSheetProfitLossAndVatMethods() {
		WebClient client = client();
		// Apostrophes are removed so a thousands separator, as in 1’050.00, cannot break the
		// comparison.
		String balance = client.open("/balanceReport").output().replaceAll("[’']", "");
		assertTrue(balance.contains("Kasse") && balance.contains("1050.00"), balance);
		String profitLoss = client.open("/profitLoss").output().replaceAll("[’']", "");
		assertTrue(profitLoss.contains("Raumaufwand") && profitLoss.contains("150.00"), profitLoss);
		String vatMethods = client.open("/businessYears").click("MwSt-Abrechnungsmethoden").output();
		assertTrue(vatMethods.contains("Effektive Methode"), vatMethods);
	}

	@Test
	@Order(5)
	public void openingChangedToZero() {
		// the bank has an older opening in 2025 that no longer counts
		BusinessYear year = Backend.find(BusinessYear.class, By.field(BusinessYear.$.name, "2026")).get(0);
		Account bank = account(1020);
		Account openingAccount = Account.get().opening;
		// The intersection cast makes the lambda both a Transaction and Serializable.
		Backend.execute((Transaction<Void> & Serializable) () -> {
			bank.updateOpening(year, BigDecimal.ZERO, openingAccount);
			return null;
		});
		// The bank had no bookings in the later year, so with an opening of 0 its saldo is 0.
		assertEquals(0, account(1020).saldo.signum());
	}
}

/*
 * Books customer payments from a camt.053 bank statement. imprt streams the XML through
 * Camt53Reader, which collects the statement's IBAN and the credit transactions with amount, date
 * and structured creditor reference; the reader is closed before booking. Camt53Transaction then
 * matches each credit to an open or partly paid invoice by recomputing that invoice's reference
 * and comparing both without spaces and case. Each match becomes a PaymentTransaction on the bank
 * account of the IBAN, and the number of booked payments is shown.
 */
package lish.backend.sync.finance;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.finance.PaymentTransaction;
import lish.backend.sync.FileImport;
import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;
import lish.model.sale.Invoice;

import net.codecrete.qrbill.generator.Payments;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * Bank statement after ISO 20022 camt.053. Each credit with the reference of an open invoice (as
 * the QR bill of the invoice gives it) becomes a payment of that invoice on the account of the
 * statement's IBAN.
 */
public class Camt53Import extends FileImport {

	public Camt53Import() {
		super("Kontoauszug (camt.053)");
	}

	@Override
	public int relevance(String fileName, String firstLine) {
		// For XML files firstLine carries the namespace or root tag, so a statement is recognized
		// by camt.053 in it; any other file scores 0.
		return hasExtension(fileName, ".xml") && firstLine != null && firstLine.contains("camt.053") ? 10 : 0;
	}

	@Override
	public void imprt(Frontend.NamedFile file) throws IOException {
		Camt53Transaction transaction;
		// Both resources are closed before Backend.execute runs, so the stream is not held while
		// booking.
		try (InputStream inputStream = file.getInputStream(); Camt53Reader reader = new Camt53Reader(inputStream)) {
			reader.read();
			transaction = new Camt53Transaction(reader.iban, reader.credits);
		}
		int count = Backend.execute(transaction);
		Frontend.showMessage(count + " Zahlungen verbucht");
	}

	public static class Credit {
		public BigDecimal amount;
		public LocalDate date;
		public String reference;
	}

	/**
	 * Collects the credits of the statement. An entry may hold several transactions (a batch
	 * booking), each with its own amount and reference.
	 */
	static class Camt53Reader extends AbstractXmlReader {
		String iban;
		final List<Credit> credits = new ArrayList<>();

		/**
		 * State of the entry being read; null outside an Ntry, which makes end ignore everything
		 * there but the IBAN.
		 */
		private Credit entry;
		private boolean entryCredit;
		private List<Credit> transactions;
		private Credit transaction;
		/**
		 * Null until the transaction gives its own CdtDbtInd; a transaction without one is kept
		 * and the entry's indicator decides.
		 */
		private Boolean transactionCredit;

		Camt53Reader(InputStream inputStream) throws IOException {
			super(inputStream);
		}

		@Override
		protected boolean start(String path) {
			if (path.endsWith("/Stmt/Ntry")) {
				entry = new Credit();
				entryCredit = false;
				transactions = new ArrayList<>();
			} else if (path.endsWith("/NtryDtls/TxDtls")) {
				transaction = new Credit();
				transactionCredit = null;
			}
			return true;
		}

		@Override
		protected void end(String path, String text) {
			// The IBAN is tested before the entry check because Acct lies outside any Ntry.
			if (path.endsWith("/Stmt/Acct/Id/IBAN")) {
				iban = text;
			} else if (entry == null) {
				return;
			} else if (path.endsWith("/Stmt/Ntry/Amt")) {
				entry.amount = new BigDecimal(text);
			} else if (path.endsWith("/Stmt/Ntry/CdtDbtInd")) {
				entryCredit = "CRDT".equals(text);
			} else if (path.endsWith("/Stmt/Ntry/BookgDt/Dt") || path.endsWith("/Stmt/Ntry/BookgDt/DtTm")) {
				// A date-time is cut to its first ten characters, the date part.
				entry.date = LocalDate.parse(text.substring(0, 10));
			} else if (path.endsWith("/Stmt/Ntry/ValDt/Dt") && entry.date == null) {
				entry.date = LocalDate.parse(text);
			} else if (path.endsWith("/TxDtls/Amt") || path.endsWith("/TxDtls/AmtDtls/TxAmt/Amt") && transaction.amount == null) {
				transaction.amount = new BigDecimal(text);
			} else if (path.endsWith("/TxDtls/CdtDbtInd")) {
				transactionCredit = "CRDT".equals(text);
			} else if (path.endsWith("/TxDtls/RmtInf/Strd/CdtrRefInf/Ref")) {
				transaction.reference = text;
			} else if (path.endsWith("/NtryDtls/TxDtls")) {
				if (transactionCredit == null || transactionCredit) {
					transactions.add(transaction);
				}
			} else if (path.endsWith("/Stmt/Ntry")) {
				// Transactions count only in a CRDT entry: an entry of 300.00 with transactions of
				// 100.00 and 200.00 gives two credits, both with the entry's date.
				if (entryCredit) {
					for (Credit credit : transactions) {
						// a single transaction may leave its amount to the entry
						if (credit.amount == null && transactions.size() == 1) {
							credit.amount = entry.amount;
						}
						credit.date = entry.date;
						credits.add(credit);
					}
				}
				// Clearing the entry makes elements between entries be ignored.
				entry = null;
			}
		}
	}

	/**
	 * Runs as one backend transaction and needs at least one bank account, as bankAccount falls
	 * back to the first.
	 */
	record Camt53Transaction(String iban, List<Credit> credits) implements Transaction<Integer> {

		@Override
		public Integer execute() {
			Account account = bankAccount();
			// Invoices are loaded once per import, with status open or partly.
			List<Invoice> openInvoices = find(Invoice.class, By.field(Invoice.$.status, Invoice.InvoiceStatus.open).or(By.field(Invoice.$.status, Invoice.InvoiceStatus.partly)));
			String accountIban = Codes.get(BankAccount.class, account.id).iban;
			int count = 0;
			for (Credit credit : credits) {
				// A credit without reference or amount can't be matched; it is skipped and not
				// counted.
				if (StringUtils.isEmpty(credit.reference) || credit.amount == null) {
					continue;
				}
				// The first invoice whose recomputed reference equals the credit's wins; an
				// invoice number without trailing digits yields null, normalized to an empty
				// string.
				Optional<Invoice> invoice = openInvoices.stream().filter(i -> normalize(credit.reference).equals(normalize(reference(i, accountIban)))).findFirst();
				if (invoice.isPresent()) {
					// Without a date in the statement the payment is booked today; the booking
					// text names the invoice number.
					new PaymentTransaction(account, credit.date != null ? credit.date : LocalDate.now(), "Zahlung " + invoice.get().number, invoice.get(), credit.amount).execute();
					count++;
				}
			}
			return count;
		}

		// the account with the IBAN of the statement, else the first bank account
		private Account bankAccount() {
			List<Account> bankAccounts = Account.get().bankAccounts();
			// IBANs compare without spaces and case, e.g. "ch12 3456" equals "CH123456".
			return bankAccounts.stream().filter(a -> normalize(Codes.get(BankAccount.class, a.id).iban).equals(normalize(iban))).findFirst().orElse(bankAccounts.get(0));
		}

		/**
		 * The reference as QrBillAdapter creates it: from the trailing digits of the invoice
		 * number, a QR reference for a QR-IBAN, else a creditor reference.
		 */
		private static String reference(Invoice invoice, String iban) {
			int i;
			// Walks back from the end while digits follow: for number A-17-0042 it stops after the
			// last hyphen, so digits is "0042".
			for (i = invoice.number.length(); i > 0 && Character.isDigit(invoice.number.charAt(i - 1)); i--) {
			}
			String digits = invoice.number.substring(i);
			if (digits.isEmpty()) {
				return null;
			}
			// A QR-IBAN takes a QR reference, any other IBAN an ISO 11649 creditor reference, both
			// built from the same digits.
			return Payments.isQRIBAN(normalize(iban)) ? Payments.createQRReference(digits) : Payments.createISO11649Reference(digits);
		}

		private static String normalize(String s) {
			// Null becomes empty, so comparisons never fail on a missing IBAN or reference.
			return s != null ? s.replace(" ", "").toUpperCase() : "";
		}
	}
}

/*
 * Books a payment for an invoice or a bill. It builds one AccountTrx between the payment account
 * and the debtor or creditor account, and it checks the amount against the open value of the
 * stored document. It then saves the booking through AccountTransaction, recomputes the paid value
 * and sets the paid or partly status. The currency and sign checks run both at construction and
 * again in execute.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.frontend.finance.FinancialDocument;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.Nullable;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public record PaymentTransaction(Account paymentAccount, LocalDate date, String description, FinancialDocument<?, ?> invoiceRef, @Nullable BigDecimal amount) implements Transaction<Void> {

	public PaymentTransaction {
		Objects.requireNonNull(paymentAccount);
		Objects.requireNonNull(date);
		Objects.requireNonNull(invoiceRef);
		
		// Bad input fails as soon as the record is created, not only when it is executed.
		precondition(paymentAccount, invoiceRef, amount);
	}
	
	private void precondition(Account paymentAccount, FinancialDocument<?, ?> invoiceRef, BigDecimal amount) {
		if (!StringUtils.equals(paymentAccount.currency, invoiceRef.currency)) throw new IllegalArgumentException("Konto und Rechnung müssen gleiche Währung haben ("+ paymentAccount.currency + "/" +invoiceRef.currency+ ")");
		if (amount != null && amount.signum() < 0) throw new IllegalArgumentException("Betrag darf nicht negativ sein: " +amount);
	}

	@Override
	public Void execute() {
		// validation
		precondition(paymentAccount, invoiceRef, amount);

		AccountTrx accountTrx = new AccountTrx();
		AccountTrx.AccountTrxType trxType = accountTrx.type = invoiceRef.getPaymentAccountTrxType();
		// An invoice debits the payment account and credits debitoren. Any other document debits
		// creditoren and credits the payment account.
		if (invoiceRef instanceof Invoice) {
			accountTrx.sollAccount = paymentAccount;
			accountTrx.habenAccount = Account.get().debitoren;
		} else {
			accountTrx.sollAccount = Account.get().creditoren;
			accountTrx.habenAccount = paymentAccount;
		}
		accountTrx.date = date;
		accountTrx.document = invoiceRef.id;
		accountTrx.description = description;
		
		// The stored document is read and its paid value is summed from the payment bookings
		// already stored, so the open value reflects the repository, not the caller's copy.
		FinancialDocument<?, ?> invoice = read(invoiceRef.getClass(), invoiceRef.id);
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		BigDecimal valueOpen = invoice.getValueOpen();

		valueAssertions(accountTrx, valueOpen);
		
		accountTrx.id = new AccountTransaction(accountTrx).execute();
		
		invoice.valuePaid = invoice.sumAccountTrx(trxType);
		// The status is paid when the booked amount equals the open value from before this
		// payment. For example, with 100 open, 40 gives partly, and a null amount books 100 and
		// gives paid.
		invoice.setDocumentStatus(valueOpen.compareTo(accountTrx.amount) == 0 ? DocumentStatus.paid : DocumentStatus.partly);

		if (invoice.status == Invoice.InvoiceStatus.paid) invoice.datePaid = date;		
		repository().update(invoice);

		if (invoiceRef instanceof Invoice i) {
			SaleInvoiceValuesUpdateTransaction.updateForInvoice(i);
		}
		
		return null;
	}

	/**
	 * The open value must be positive. A null amount pays the whole open value, an amount up to
	 * and including the open value is accepted, and a larger one is rejected.
	 */
	private void valueAssertions(AccountTrx accountTrx, BigDecimal valueOpen) {
		if (valueOpen.signum() < 1) {
			throw new IllegalStateException("Kein offener Betrag für " + invoiceRef.id);
		}
		
		if (amount == null) {
			accountTrx.amount = valueOpen;
		} else if (amount.compareTo(valueOpen) <= 0) {
			accountTrx.amount = amount;
		} else {
			throw new IllegalStateException("Betrag der Zahlung grösser als der offene Betrag: " +amount+ " / " + valueOpen);
		}
	}
	
}

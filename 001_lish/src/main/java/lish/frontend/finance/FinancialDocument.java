package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.finance.DocumentAccountTrxLoader;
import lish.frontend.document.Calculation;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.util.ClassHolder;

/**
 * Base class for business documents with account transactions.
 */
public abstract class FinancialDocument<O extends BusinessDocument<O, P>, P extends BusinessPosition<P, O>> extends BusinessDocument<O, P> {

	@Visible("!isPaid")
	public LocalDate dueDate;

	/**
	 * Ab wann war dieser Beleg vollständig bezahlt
	 */
	@Comment("Ab wann war diese Rechnung vollständig bezahlt")
	public LocalDate datePaid;
	
	/**
	 * Sum of all account transactions for this invoice
	 */
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Wieviel von dieser Rechnung bereits bezahlt ist. Wird aus AccountTrx berechnet")
	public BigDecimal valuePaid = BigDecimal.ZERO;
	
	/**
	 * Sum of this document's bookings of the given types; a storno books the negated amount, so
	 * cancelled bookings add up to zero. Called in a transaction, whose own bookings must count.
	 */
	public BigDecimal sumAccountTrx(AccountTrx.AccountTrxType... types) {
		return Backend.getInstance().getRepository().find(AccountTrx.class, By.field(AccountTrx.$.document, id)).stream()
				.filter(accountTrx -> Arrays.asList(types).contains(accountTrx.type)).map(accountTrx -> accountTrx.amount).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// In key-object mode the status is reported as a derived property for queries, not
		// computed.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		} else {
			return DocumentStatus.get(this.status);
		}
	}
	
	@Override
	public void setDocumentStatus(DocumentStatus status) {
		// Maps the generic document status onto the invoice status field through the invoice
		// mapping.
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_INVOICE_STATUS);
	}
	
	@NotEmpty
	public Invoice.InvoiceStatus status = Invoice.InvoiceStatus.open;
	
	/**
	 * Shortcut for the status
	 */
	public boolean isPaid() {
		return status == Invoice.InvoiceStatus.paid;
	}

	/**
	 * Accounted part of this document, calculated from the account transactions
	 */
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Wieviel dieser Rechnung verbucht ist. Wird aus AccountTrx berechnet")
	public BigDecimal valueAccounted = BigDecimal.ZERO;
	
	@Comment("Bei der Ausgabe das belastete (Haben-)Konto, bei Einnahme das Gutschrifts/Soll Konto")
	public Account account;
	
	@Size(255)
	@Visible("isPaid")
	public transient String accountTrxDescription;

	@Decimal(2)
	public BigDecimal getValueOpen() {
		if (Keys.isKeyObject(this)) {
			// The key variant names value, valuePaid and status as the inputs of the derived
			// valueOpen.
			return Keys.methodOf(this, "valueOpen", ((BusinessDocument) getKeys()).value, ((FinancialDocument) getKeys()).valuePaid, getStatusKey());
		} else {
			// A cancelled document is never open; otherwise value minus valuePaid, e.g. 100.00 -
			// 40.00 = 60.00.
			return (status == Invoice.InvoiceStatus.cancelled) ? BigDecimal.ZERO : Calculation.subtract(value, valuePaid);
		}
	}

	/*
	 * Days from today until the due date
	 */
	@Decimal(2)
	public Integer getPaymentInDays() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "paymentInDays", this.dueDate);
		} else {
			// Negative once overdue; a due date three days ago gives -3. Null when there is no due
			// date.
			return (dueDate != null) ? (int) ChronoUnit.DAYS.between(LocalDate.now(), this.dueDate) : null;
		}
	}
	
	/**
	 * Sets the due date relative to today.
	 * 
	 * @param paymentInDays
	 *            days until this invoice has to be payed.
	 */
	public void setPaymentInDays(Integer paymentInDays) {
		// An invalid value clears the due date; 30 on a date sets it 30 days later.
		this.dueDate = InvalidValues.isValid(paymentInDays) ? LocalDate.now().plusDays(paymentInDays) : null;
	}

	// abstract Getter constants
	
	@NotNull
	public abstract AccountTrx.AccountTrxType getAccountTrxType();

	@NotNull
	public abstract AccountTrx.AccountTrxType getVatAccountTrxType();

	@NotNull
	public abstract Account getAccountVat();

	@NotNull
	public abstract AccountTrx.AccountTrxType getPaymentAccountTrxType();
	
	
	/**
	 * 
	 * @param relatedDocuments
	 *            list the loaded document views are added to.
	 * @param classes
	 *            classes of documents which reference this document.
	 */
	protected void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments, Class<? extends Document<?, ?>>... classes) {
		// Adds views of documents of each given class that reference this document.
		for (Class<? extends Document<?, ?>> c : classes) {
			relatedDocuments.addAll((Collection) Backend.execute(new DocumentLoader(c, this)));
		}
		// Account transactions for this document are appended as AccountTrx views.
		List<AccountTrx> accountTrxList = (List) Backend.execute(new DocumentAccountTrxLoader(new ClassHolder(getClass()), id));
		accountTrxList.forEach(trx -> {
			DocumentView documentView = new DocumentView();
			documentView.documentType = DocumentView.DocumentType.AccountTrx;
			// Number is shown as soll/haben account numbers, e.g. "1100/3200".
			documentView.number = (trx.sollAccount.getNumberString() + "/" + trx.habenAccount.getNumberString());
			documentView.value = trx.amount;
			documentView.date = trx.date;
			relatedDocuments.add(documentView);
		});
	}
}

/*
 * Models an outgoing invoice as a financial document with InvoicePosition lines and a customer
 * that may be absent. from(Sale) fills a new invoice from a sale, laying the sale's address,
 * payment terms and discount over what the parent copy set. The booking-type and VAT-account
 * getters tell the inherited financial logic how to book invoices, their VAT and their payments.
 * getActions picks the follow-up actions from the settings and from how many sales the invoice
 * covers.
 */
package lish.model.sale;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.finance.CreateReminderEditor;
import lish.frontend.finance.FinancialDocument;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.sale.InvoiceCancellationCreator;
import lish.frontend.sale.InvoiceMailCreator;
import lish.frontend.sale.SaleEditor;
import lish.model.admin.Settings;
import lish.model.document.DocumentRef;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.jetbrains.annotations.NotNull;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

@Comment("Ausgehende Rechnungen an Debitoren. Die Rechnung kann sich auch auf mehrere Verkäufe beziehen (Rechnungslauf). "
		+ "Daher besitzt die Rechnung keine Referenz auf den Auftrag. Die Rechnungspositionen haben aber eine Referenz auf "
		+ "die Verkaufspositionen")
public class Invoice extends FinancialDocument<Invoice, InvoicePosition> {
	/**
	 * Key object of this class. The getKeys, getStatusKey and position-key overrides hand these
	 * keys to the generic document code, which uses them to address invoice properties.
	 */
	public static final Invoice $ = Keys.of(Invoice.class);

	public enum InvoiceStatus {
		open,

		partly, // Teilweise bezahlt

		paid, // bezahlt

		cancelled,
		
		replaced // replacedBy gesetzt
	}

	
	@Override
	public Invoice getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPositionKeys() {
		return InvoicePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Comment("Skonto")
	public Discount discount;
	
	@Comment("Rechnungen eines Direktverkaufs kennen eventuell den Kunden nicht, daher nullable")
	public PersonView customer;

	public List<InvoiceSale> sales;

	public DocumentRef.InvoiceRef replacedBy;

	public static class DocumentAccountTrx {
		public static final DocumentAccountTrx $ = Keys.of(DocumentAccountTrx.class);

		@NotEmpty
		public AccountTrx.AccountTrxRef accountTrx;

		@NotEmpty
		public Boolean soll;
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}
	
	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	/**
	 * The invoice address of the sale replaces the copied address only when it is not empty. The
	 * due date from the customer's payment days is overwritten by the sale's payment days.
	 */
	public void from(Sale sale) {
		// Runs first so that the fields it copies can be overridden below.
		super.from(sale);
		if (!StringUtils.isEmpty(sale.invAddress)) {
			this.address = sale.invAddress;
		}
		if (sale.getPerson() != null) {
			Person customer = ViewUtils.viewed(sale.getPerson());
			// The due date counts from the invoice date: with 30 payment days it becomes date plus
			// 30 days. A customer without payment days leaves the copied due date untouched.
			customer.getPaymentInDaysOptional().ifPresent(days -> dueDate=date.plusDays(days));
		} 
		// The sale's payment days count from today, not from the invoice date, and replace the
		// customer's; without them the customer's due date stays.
		if (sale.paymentInDays != null) {
			this.dueDate = LocalDate.now().plusDays(sale.paymentInDays);
		}
		// The discount is copied as is, so a sale without a discount leaves the invoice without
		// one.
		this.discount = sale.discount;
	}

	@Override
	public AccountTrx.AccountTrxType getAccountTrxType() {
		return AccountTrx.AccountTrxType.invoice;
	}

	@Override
	public @NotNull AccountTrx.AccountTrxType getVatAccountTrxType(){
		return AccountTrx.AccountTrxType.invoiceVat;
	}

	@Override
	public @NotNull Account getAccountVat(){
		return Account.get().vatGeschuldet;
	}

	@Override
	public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
		return AccountTrx.AccountTrxType.invoicePayment;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new InvoiceMailCreator());
		// Payment, cancellation and reminder actions are offered only when accounting is not
		// handled externally. The mail action is always offered.
		if (!Settings.get().externalAccounting()) {
			actions.add(new PaymentEditor());
			actions.add(new InvoiceCancellationCreator());
			actions.add(new CreateReminderEditor());
		}
		// A sale editor is added only when the invoice covers exactly one sale, and that sale is
		// preselected. With no sales, or a run over several sales, there is no single sale to
		// open.
		if (sales != null && sales.size() == 1) {
			SaleEditor saleEditor = new SaleEditor();
			actions.add(saleEditor);
			saleEditor.selectionChanged(ViewUtils.viewed(sales.get(0).sale));
		}
	}

	@Override
	public AbstractDocumentEditor<Invoice, InvoicePosition> createEditor() {
		return null;
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		loadRelatedDocuments(relatedDocuments, Sale.class, Delivery.class);
	}
}

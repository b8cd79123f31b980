/*
 * Records a payment against an open or partly paid invoice or bill, picked from a table row that
 * may be the document itself, a Sale, or a DocumentView of either. selectionChanged stores the row
 * and enables the action, and run refuses a sale with more than one payable invoice before handing
 * over to the editor. createObject resolves the row to a FinancialDocument and keeps it in a field
 * that validate and save then read. save sends the chosen account, date, description, document and
 * amount to the backend as one PaymentTransaction.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class PaymentEditor extends Editor<PaymentEditor.PaymentEditModel, Void> implements TablePage.ObjectAction<Object> {
	
	/**
	 * Last row passed to selectionChanged; getSelectedDocument and run branch on its runtime type.
	 */
	private Object selectedObject;
	/**
	 * Set only in createObject; validate and save use it for currency and open value, so they rely
	 * on createObject having run first.
	 */
	private FinancialDocument<?, ?> financialDocument;

	public PaymentEditor() {
		// Stays disabled until a selection arrives.
		setEnabled(false);
	}

	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		if (selectedObject instanceof FinancialDocument<?, ?> document) {
			// Invoices and bills qualify only while open or partly paid, as decided by accept.
			setEnabled(accept(document.getDocumentStatus()));
		} else if (selectedObject instanceof Sale sale) {
			// A sale qualifies only when both its open value and its invoiced value are non-empty,
			// so there is an invoice to pay against.
			setEnabled(!EmptyObjects.isEmpty(sale.getValueOpen()) && !EmptyObjects.isEmpty(sale.valueInvoiced));				
		} else if (selectedObject instanceof DocumentView documentView ) {
			if (documentView.documentType == DocumentView.DocumentType.Invoice || documentView.documentType == DocumentView.DocumentType.Bill) {
				setEnabled(accept(documentView.status));
			} else if (documentView.documentType == DocumentView.DocumentType.Sale) {
				// For sale views the open value alone decides; other document types are never
				// enabled.
				setEnabled(!EmptyObjects.isEmpty(documentView.getValueOpen()));
			} else {
				setEnabled(false);
			}
		} else {
			setEnabled(false);
		}
	}
	
	/**
	 * For view rows, reads the full document from the backend; for sales, loads their invoices and
	 * takes the first one that accept admits. Any other row type throws.
	 */
	public FinancialDocument<?, ?> getSelectedDocument() {
		if (selectedObject instanceof DocumentView documentView) {
			Document<?, ?> document = (Document<?, ?>) Backend.read(documentView.documentType.getClazz(), documentView.id);
			if (document instanceof FinancialDocument<?, ?> financialDocument) {
				return financialDocument;
			} else if (document instanceof Sale sale) {
				List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
				// For a sale its open or partly paid invoice is taken; run() has already refused
				// sales with more than one. None at all throws here.
				return Backend.read(Invoice.class, invoices.stream().filter(i -> accept(i.status)).findFirst().get().id);
			} else {
				throw new IllegalArgumentException(selectedObject.toString());
			}
		} else if (selectedObject instanceof FinancialDocument invoiceOrBill) {
			return invoiceOrBill;
		} else if (selectedObject instanceof Sale sale) {
			List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
			// Same lookup as for a sale view; findFirst().get() throws when no invoice is open or
			// partly paid.
			return Backend.read(Invoice.class, invoices.stream().filter(i -> accept(i.status)).findFirst().get().id);
		} else {
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	/**
	 * Overridable rule shared by enabling and invoice lookup: only open and partly paid documents
	 * take payments.
	 */
	protected boolean accept(DocumentStatus status) {
		return status == DocumentStatus.open || status == DocumentStatus.partly;
	}
	
	@Override
	public void run() {
		Sale sale = null;
		// Only sales are checked here; invoice and bill rows go straight to the editor.
		if (selectedObject instanceof DocumentView documentView && documentView.documentType == DocumentView.DocumentType.Sale) {
			sale = Backend.read(Sale.class, documentView.id);
		} else if (selectedObject instanceof Sale) {
			sale = (Sale) selectedObject;
		}
		if (sale != null) {
			List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
			long count = invoices.stream().filter(i -> i.status == DocumentStatus.open || i.status == DocumentStatus.partly).count();
			// With two or more payable invoices there is no single one to book against, so the
			// editor is not opened and the user is told to pay per invoice.
			if (count > 1) {
				Frontend.showMessage("Es existieren mehr als eine Rechnung zu diesem Auftrag.\nBitte erfassen Sie die Zahlung pro Rechnung");
				return;
			}
		}
		super.run();
	}
	
	@Override
	protected PaymentEditModel createObject() {
		this.financialDocument = getSelectedDocument();
		
		PaymentEditModel editModel = new PaymentEditModel();
		editModel.number = financialDocument.number;
		editModel.date = LocalDate.now();
		editModel.person = financialDocument.getPerson();
		editModel.value = financialDocument.value;
		// Proposes the full open amount as the payment; valueOpen keeps that figure for display.
		editModel.amount = editModel.valueOpen = financialDocument.getValueOpen();
		// The document's account is preset only if it is among the liquid accounts offered in the
		// combo box; otherwise the field stays empty and @NotEmpty requires a choice.
		if (financialDocument.account != null && Account.get().liquide().stream().anyMatch(a -> a.id.equals(financialDocument.account.id))) {
			editModel.account = financialDocument.account;
		}
		return editModel;
	}

	@Override
	protected Form<PaymentEditModel> createForm() {
		Form<PaymentEditModel> form = new Form<>(2);
		form.line(Form.readonly(PaymentEditModel.$.number), PaymentEditModel.$.date);
		form.line(Form.readonly(PaymentEditModel.$.person));
		form.line(new MoneyFormElement(PaymentEditModel.$.value, false), new MoneyFormElement(PaymentEditModel.$.valueOpen, false));
		// Account choices are limited to the liquid accounts, the same list createObject checks
		// against.
		form.line(new MoneyFormElement(PaymentEditModel.$.amount, true), new ComboBoxFormElement<>(PaymentEditModel.$.account, Account.get().liquide()));
		form.line(PaymentEditModel.$.description);
		return form;
	}

	@Override
	protected void validate(PaymentEditModel payment, List<ValidationMessage> validationMessages) {
		// The account currency must equal the document currency, compared as strings.
		if (payment.account != null && !StringUtils.equals(payment.account.currency, financialDocument.currency)) {
			validationMessages.add(Validation.createInvalidValidationMessage(PaymentEditModel.$.account));
		}
		// The amount must lie between zero and the open value. With 100.00 open, 120.00 or -5.00
		// is rejected, while 0 and 100.00 pass. A null amount is not checked here.
		if (payment.amount != null 
				&& (payment.amount.signum() < 0 || payment.amount.compareTo(financialDocument.getValueOpen()) > 0)) {
			validationMessages.add(Validation.createInvalidValidationMessage(PaymentEditModel.$.amount));			
		}
	}
	
	@Override
	protected Void save(PaymentEditModel editModel) {
		// Returns whatever the transaction yields, typed as Void.
		return Backend.execute(new PaymentTransaction(editModel.account, editModel.date, editModel.description, financialDocument, editModel.amount));
	}
	
	/**
	 * Form model only; of its fields, save passes on just account, date, description and amount.
	 */
	public static class PaymentEditModel {
		public static final PaymentEditModel $ = Keys.of(PaymentEditModel.class);
		
		@Size(32)
		public String number;
		
		public LocalDate date;
		
		public PersonView person;

		@Decimal(2)
		public BigDecimal value;
		
		@Decimal(2)
		public BigDecimal valueOpen;
		
		@Decimal(2)
		public BigDecimal amount;
		
		@NotEmpty
		public Account account;
		
		@Size(255)
		public String description;
	}
}

/*
 * Sends an open document as an invoice by mail. The form shows a send preview and validation
 * requires a valid email address. save stores the invoice only when the email or note differ from
 * the selected invoice, then sends the mail in every case.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.frontend.document.DocumentEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceMailCreator extends DocumentEditor<Invoice, InvoicePosition> {

	public InvoiceMailCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus documentStatus) {
		// Any document class in status open is accepted; the class is not checked.
		return documentStatus == DocumentStatus.open;
	}
	
	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("InvoiceMailCreator.title"), getObject().number);
	}
	
	@Override
	protected Form<Invoice> createForm() {
		return new SaleConfirmationCreator.SendPreviewDocumentForm<>(Invoice.$);
	}
	
	@Override
	protected void validateDocument(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateDocument(object, validationMessages);
		// An empty address and one that EmailFormat rejects both mark the email field invalid.
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.email));
		}
	}
	
	@Override
	protected Invoice save(Invoice invoice) {
		Document<?, ?> original = getSelectedDocument();
		if (original instanceof Invoice) {
			Invoice originalInvoice = (Invoice) original;
			// Only email and note are compared, so other edits alone do not cause a save.
			boolean changed = !StringUtils.equals(originalInvoice.email, invoice.email);
			changed |= !StringUtils.equals(originalInvoice.note, invoice.note);
			if (changed) {
				Backend.save(invoice);
			}
		}
		// The mail is sent whether or not anything was saved, and the edited instance is returned,
		// not a reloaded one.
		MailUtil.instance.send(invoice);
		return invoice;
	}
	
}

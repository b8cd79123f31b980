/*
 * Confirms a draft purchase. The editor is accepted for any document class in draft status and
 * shows a business document form without a status element or related documents. Saving sets the
 * status to open and stores the purchase through PurchaseEditor's transaction.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;

import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.util.resources.Resources;

public class PurchaseConfirmationCreator extends DocumentEditor<Purchase, PurchasePosition> {

	public PurchaseConfirmationCreator() {
		super(Purchase.$, PurchasePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only the status is checked; the document class is ignored.
		return status == DocumentStatus.draft;
	}
	
	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("PurchaseConfirmationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Purchase> createForm() {
		return new BusinessDocumentForm<Purchase, PurchasePosition>(Purchase.$, false) {
			@Override
			protected Object createStatusElement() {
				// status is not shown
				return "";
			}
			@Override
			protected void buildRelatedDocuments() {
				// no related documents on confirmation
			}
		};
	}
	
	@Override
	protected Purchase save(Purchase purchase) {
		// The status is set before the transaction runs, so the stored purchase is already open.
		purchase.status = Purchase.PurchaseStatus.open;
		return Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
	}
	
}

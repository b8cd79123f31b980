/*
 * Edits offers in the shared document editor and stores them with the generic document save
 * transaction. initializeObject records whether the offer is new or still a draft, and createForm
 * then builds the inner form from those flags, so initialisation must come first. accept admits
 * only offer classes in draft status.
 */
package lish.frontend.sale;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;

public class OfferEditor extends DocumentEditor<Offer, OfferPosition> {
	
	private boolean isNew;
	private boolean isDraft;
	
	public OfferEditor() {
		super(Offer.$, OfferPosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Offer.$ is the key object, so its class is compared with clazz; any subclass of it also
		// passes.
		return Offer.$.getClass().isAssignableFrom(clazz)
				&& status == DocumentStatus.draft;
	}

	@Override
	protected void initializeObject(Offer offer, boolean isNew) {
		super.initializeObject(offer, isNew);
		this.isNew = isNew;
		isDraft = offer.status == Offer.OfferStatus.draft;
	}

	@Override
	protected Form<Offer> createForm() {
		return new OfferForm();
	}

	private class OfferForm extends BusinessDocumentForm<Offer, OfferPosition> {
		public OfferForm() {
			// An offer that is neither new nor a draft gets a form that is not editable.
			super(Offer.$, OfferEditor.this.isNew || OfferEditor.this.isDraft);
		}
		
		@Override
		protected Object createStatusElement() {
			// The status is always shown read-only, so it cannot be changed in this form.
			return Form.readonly($.getDocumentStatus());
		}
		
	}

	@Override
	protected Offer save(Offer offer) {
		return Backend.execute(new SaveDocumentTransaction<>(offer));
	}
}

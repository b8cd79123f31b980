/*
 * Sends an offer by email and then marks it open. It accepts documents in draft or open status and
 * shows the read-only send preview from SaleConfirmationCreator. A valid email address is required
 * before saving. save mails the offer, sets its status to open and stores it through the generic
 * document save transaction.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.MailUtil;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class OfferSendEditor extends DocumentEditor<Offer, OfferPosition> {

	public OfferSendEditor() {
		super(Offer.$, OfferPosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only the status is checked; clazz is not tested here.
		return status == DocumentStatus.draft || status == DocumentStatus.open;
	}
	
	@Override
	public String getTitle() {
		// The title inserts the offer number into the localized pattern.
		return MessageFormat.format(Resources.getString("OfferSendEditor.title"), getObject().number);
	}

	@Override
	protected Form<Offer> createForm() {
		return new SaleConfirmationCreator.SendPreviewDocumentForm<>(Offer.$);
	}
	
	@Override
	protected void validateDocument(Offer object, List<ValidationMessage> validationMessages) {
		super.validateDocument(object, validationMessages);
		// An empty or malformed address adds an invalid message on the email field, which keeps
		// the offer from being sent.
		if (StringUtils.isEmpty(object.email) || !EmailFormat.isValid(object.email, false)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Offer.$.email));
		}
	}

	@Override
	protected Offer save(Offer offer) {
		// Mailing happens before the status change, so the mail carries the offer as it was before
		// it became open.
		MailUtil.instance.send(offer);
		offer.status = Offer.OfferStatus.open;
		return Backend.execute(new SaveDocumentTransaction<>(offer));
	}
	
}

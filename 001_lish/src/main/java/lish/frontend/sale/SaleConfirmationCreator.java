/*
 * Confirms a sale: it shows a preview, optionally mails the sale, then sets it to open and stores
 * it. SendPreviewDocumentForm, which OfferSendEditor also uses, rebuilds the document groups so
 * that most fields are read-only and position options, links and total edits are off. For sales it
 * adds the sendMail checkbox. validateDocument checks the address only when sendMail is set, and
 * save mails on the same condition before opening and storing the sale.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.EmailFormat;
import lish.frontend.util.FormElementList;
import lish.frontend.util.MailUtil;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Accepts documents in draft or open status, whatever their class.
 */
public class SaleConfirmationCreator extends DocumentEditor<Sale, SalePosition> {

	public SaleConfirmationCreator() {
		super(Sale.$, SalePosition.$);
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		return status == DocumentStatus.draft || status == DocumentStatus.open;
	}
	
	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("SaleConfirmationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Sale> createForm() {
		return new SendPreviewDocumentForm<>(Sale.$);
	}
	
	public static class SendPreviewDocumentForm<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends BusinessDocumentForm<DOCUMENT, POS> {

		public SendPreviewDocumentForm(DOCUMENT keys) {
			// Passes true as the editable flag so email, note and sendMail stay editable while
			// other fields are wrapped read-only.
			super(keys, true);
			
		}
		
		@Override
		protected Object createStatusElement() {
			// An empty string leaves the status cell blank instead of showing a status element.
			return "";
		}
		
		@Override
		protected void buildGroupBaseEditable() {
			FormElementList elements = new FormElementList();
			// The person text spans 4 cells, followed by a 4-cell empty filler.
			elements.add(new TextFormElement($.getPerson()), 4);
			elements.add("", 4);
			// The department is shown only when the user belongs to more than one; otherwise an
			// empty cell keeps the row layout unchanged.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				elements.add(new TextFormElement($.department));
			} else {
				elements.add("");
			}
			elements.add("");
			elements.add(readonly($.date));
			elements.add("");
			line(elements.toArray());
			
			elements = new FormElementList();
			// The email spans 4 cells and an 8-cell filler completes the row.
			elements.add($.email, 4);
			elements.add("", 8);
			line(elements.toArray());
			
			elements = new FormElementList();
			elements.add(new AddressReadOnlyFormElement($.address));
			elements.add("");
			elements.add(new StringFormElement($.note, 5));
			line(elements.toArray());
		}
		
		@Override
		protected void buildGroupSubject() {
			group("subject");
			Object subject = readonly($.getDocumentTexts().subject);
			Object header = readonly($.getDocumentTexts().header);
			line(subject, subject, "",
					"", readonly($.ourReference), readonly($.yourReference),
					"", "", "",
					"", "", "");
			line(header, "");
		}		
		
		@Override
		protected boolean showPositionOptions() {
			return false;
		}
		
		@Override
		protected boolean isGroupPositionsEditable() {
			return false;
		}
		
		@Override
		protected boolean createLinks() {
			return false;
		}
		
		@Override
		protected boolean totalLinesEditable() {
			return false;
		}
		
		/**
		 * Overridden to show the footer and, for sales, the email group in place of related
		 * documents.
		 */
		@Override
		protected void buildRelatedDocuments() {
			group("footer");
			line(readonly($.getDocumentTexts().footer), "");
			// $ is the key object for the form's document type, so an offer preview gets no
			// sendMail checkbox.
			if ($ instanceof Sale) {
				Sale sale$ = (Sale) $;
				group("email");
				line(sale$.sendMail);
			}
		}
	}
	
	@Override
	protected void validateDocument(Sale sale, List<ValidationMessage> validationMessages) {
		super.validateDocument(sale, validationMessages);
		// Boolean.TRUE.equals treats a null sendMail as not sending, so the address is checked
		// only when a mail will go out.
		if (Boolean.TRUE.equals(sale.sendMail)) {
			if (StringUtils.isEmpty(sale.email) || !EmailFormat.isValid(sale.email, false)) {
				validationMessages.add(Validation.createInvalidValidationMessage(Sale.$.email));
			}
		}
	}

	@Override
	protected Sale save(Sale sale) {
		// Same condition as in validation, so a sale is mailed only when its address has been
		// checked.
		if (Boolean.TRUE.equals(sale.sendMail)) {
			MailUtil.instance.send(sale);
		}
		sale.status = Sale.SaleStatus.open;
		// Stores through the sale editor's transaction rather than the generic document save.
		return Backend.execute(new SaleEditor.SaleEditorTransaction(sale));
	}

}

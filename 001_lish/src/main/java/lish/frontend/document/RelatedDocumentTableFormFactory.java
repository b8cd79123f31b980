/*
 * Renders each related document of a page as one table row: type name, a link to the document,
 * status, date, value and a note. The supplier is queried again on every row to decide caption
 * display, and again on a click, so the opened document page gets the current related list.
 * Contact entries are handled apart: their number is resolved to a contact type label, and their
 * note opens a contact detail page.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.person.ContactTablePage;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.Contact;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.resources.Resources;

public class RelatedDocumentTableFormFactory implements TableFormElement.TableRowFormFactory<DocumentView> {
	/**
	 * May be null; contact links then open as standalone pages instead of details of this page.
	 */
	private final Page page;
	private final Supplier<List<DocumentView>> relatedDocuments;
	
	public RelatedDocumentTableFormFactory(Page page, Supplier<List<DocumentView>> relatedDocuments) {
		this.page = page;
		this.relatedDocuments = Objects.requireNonNull(relatedDocuments);
	}

	@Override
	public Form<DocumentView> create(DocumentView documentView, int row, boolean editable) {
		Form<DocumentView> form = new Form<>(false, 12, 50);
		
		// With more than three rows only the first one shows the captions.
		form.setIgnoreCaption(relatedDocuments.get().size() > 3 && row > 0);
		if (row == 0) {
			form.addTitle("Verknüpfungen");
		}
		
		Object note = createNoteElement(documentView);
		// The note element is repeated for the seven slots after the value, giving twelve elements
		// in total, the same count passed to the Form constructor, so the note spans the rest of
		// the row.
		form.line(DocumentView.$.getDocumentTypeName(), createLinkFormElement(documentView), DocumentView.$.status, DocumentView.$.date, 
				LisheaneForm.money(DocumentView.$.value), note,
				note, note, note,
				note, note, note);
		LisheaneFrontend.setCssClass(form.getContent(), "RelatedDocumentTable");
		return form;
	}

	protected final Object createLinkFormElement(DocumentView documentView) {
		if (documentView.documentType == DocumentView.DocumentType.Contact) {
			// For contacts the number holds a resource key suffix; the key is the ContactType
			// simple name, a dot and the number.
			String rendered = Resources.getString(Contact.ContactType.class.getSimpleName() + "." + documentView.number);
			// Without a note the label is returned as plain text and is not clickable.
			if (documentView.note == null) {
				return rendered;
			} else {
				Action action = new Action(rendered) {
					@Override
					public void run() {
						// The contact is built on the spot with only the note as its text; nothing
						// is read from the backend.
						Contact contact = new Contact();
						contact.text = documentView.note;
						if (page != null) {
							Frontend.showDetail(page, new ContactTablePage.ContactDetailPage(contact));
						} else {
							Frontend.show(new ContactTablePage.ContactDetailPage(contact));
						}
					}
				};
				return new ActionFormElement(action, "Notiz", true);
			}
		} else if (documentView.documentType != null && documentView.documentType.getClazz() != null) {
			Action action = new Action(documentView.number) {
				@Override
				public void run() {
					// The document is read by its type's class and id only when the link is
					// clicked; createPage may return null, and then nothing is shown.
					Document<?, ?> document = Backend.read(documentView.documentType.getClazz(), documentView.id);
					Page page = document.createPage(relatedDocuments.get());
					if (page != null) {
						Frontend.show(page);
					}
				}
			};
			return new ActionFormElement(action, "Nummer", true);
		} else {
			// Types without a class fall back to a text element bound to the number.
			return new TextFormElement(DocumentView.$.number);
		}
	}

	protected final Object createNoteElement(DocumentView documentView) {
		// Contact notes are cut to at most 30 characters, so a 45-character note shows its first
		// 30 and a 10-character note shows whole; other rows bind the note property.
		if (documentView.documentType == DocumentView.DocumentType.Contact && documentView.note != null) {
			return documentView.note.substring(0, Math.min(documentView.note.length(), 30));
		} else {
			return DocumentView.$.note;
		}
	}

}

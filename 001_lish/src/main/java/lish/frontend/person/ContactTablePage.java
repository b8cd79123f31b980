package lish.frontend.person;

import java.time.LocalDate;
import java.util.List;

import lish.frontend.document.PersonFormElement;
import lish.model.person.Contact;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

/**
 * Lists the contacts with all persons, newest first.
 */
public class ContactTablePage extends SimpleTableEditorPage<Contact> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { Contact.$.date, Contact.$.type, Contact.$.person, Contact.$.text };
	}

	@Override
	protected List<Contact> load() {
		// Newest date first; contacts of the same day are ordered by their last update, newest
		// first.
		return Backend.find(Contact.class, By.all().order(Contact.$.date, false).order(Contact.$.lastUpdate, false));
	}

	@Override
	protected Contact createObject() {
		Contact contact = new Contact();
		// A new contact starts with today's date.
		contact.date = LocalDate.now();
		return contact;
	}

	@Override
	protected Form<Contact> createForm(boolean editable, boolean newObject) {
		// A stored contact keeps its person.
		return new ContactForm(!newObject);
	}

	/**
	 * Form of a contact. With personFixed the person is shown but can't be changed.
	 */
	public static class ContactForm extends Form<Contact> {

		public ContactForm(boolean personFixed) {
			super(Form.EDITABLE, 3);
			// The person is chosen only for a new contact; a fixed person is shown read-only.
			line(personFixed ? Form.readonly(Contact.$.person) : new PersonFormElement(Contact.$.person, null), Contact.$.date, Contact.$.type);
			line(new StringFormElement(Contact.$.text, 5));
		}
	}

	/**
	 * Edits a contact. A contact that already has its person (a stored one or one created for a
	 * person) keeps it.
	 */
	public static class ContactEditor extends Editor.SimpleEditor<Contact> {
		private final Contact contact;

		public ContactEditor(Contact contact) {
			this.contact = contact;
		}

		@Override
		protected Contact createObject() {
			// A copy is edited, so a cancelled edit leaves the given contact unchanged.
			return CloneHelper.clone(contact);
		}

		@Override
		protected Form<Contact> createForm() {
			// A contact given with a person, whether stored or created from a person page, cannot
			// be moved to another person.
			return new ContactForm(contact.person != null);
		}

		@Override
		protected Contact save(Contact contact) {
			return Backend.save(contact);
		}
	}

	/**
	 * Shows the text of a contact.
	 */
	public static class ContactDetailPage implements Page {
		private final Contact contact;

		public ContactDetailPage(Contact contact) {
			this.contact = contact;
		}

		@Override
		public String getTitle() {
			return Resources.getString(Contact.class);
		}

		@Override
		public Frontend.IContent getContent() {
			// One read-only column, so the whole text gets the full width.
			Form<Contact> form = new Form<>(Form.READ_ONLY, 1);
			form.line(new TextFormElement(Contact.$.text, 10));
			form.setObject(contact);
			return form.getContent();
		}
	}
}

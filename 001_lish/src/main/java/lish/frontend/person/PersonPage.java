package lish.frontend.person;

import java.time.LocalDate;
import java.util.List;

import lish.backend.person.PersonDocumentLoader;
import lish.frontend.document.RelatedDocumentTableFormFactory;
import lish.frontend.person.PersonTablePage.PagePersonType;
import lish.model.document.DocumentView;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.util.resources.Resources;

/**
 * Shows one person with its documents and contacts. Wheeling steps through the list the page was
 * opened from.
 */
public class PersonPage implements Page.WheelPage {

	private final List<PersonView> allPersons;
	private final PagePersonType pagePersonType;
	private Person person;
	private List<DocumentView> documents;
	private PersonForm form;

	public PersonPage(Person person) {
		this(person, null, null);
	}

	public PersonPage(PersonView person) {
		this(ViewUtils.viewed(person));
	}

	/**
	 * Without a page person type the route follows the role of the person.
	 */
	public PersonPage(Person person, List<PersonView> allPersons, PagePersonType pagePersonType) {
		// Without a list, getMaxIndex is 0 and wheeling finds nothing to step to.
		this.allPersons = allPersons != null ? allPersons : List.of();
		this.pagePersonType = pagePersonType;
		this.person = person;
	}

	/**
	 * The person is registered under the routes of all three lists; only the one of this page
	 * answers with the id.
	 */
	public String getPersonId(PagePersonType pagePersonType) {
		// Falls back to the person's role; every other route gets null.
		PagePersonType type = this.pagePersonType != null ? this.pagePersonType : PagePersonType.of(person);
		return type == pagePersonType ? person.id.toString() : null;
	}

	@Override
	public String getTitle() {
		return Resources.getString(Person.class) + " " + person.number;
	}

	protected void setPerson(Person person) {
		this.person = person;
		// Before the content exists there is no form to update; getContent loads the documents
		// then.
		if (form != null) {
			update();
		}
	}

	private void update() {
		// The documents are loaded again for every person shown.
		documents = Backend.execute(new PersonDocumentLoader(person));
		form.setObject(person);
	}

	@Override
	public Frontend.IContent getContent() {
		if (form == null) {
			// Built once; the documents table is added as the last line.
			form = new PersonForm(PersonForm.PersonFormType.PERSON, false);
			form.line(new TableFormElement<>(new DocumentsProperty(), new RelatedDocumentTableFormFactory(this, () -> documents), false));
			update();
		}
		return form.getContent();
	}

	@Override
	public Integer getCurrentWheelIndex() {
		int index = 0;
		// Linear search by id. A person not in the list gives the index size, one past the last
		// row.
		while (index < allPersons.size() && !allPersons.get(index).id.equals(person.id)) {
			index++;
		}
		return index;
	}

	@Override
	public Integer getMaxIndex() {
		return allPersons.size();
	}

	@Override
	public void wheel(int diff) {
		int index = getCurrentWheelIndex() + diff;
		// Steps beyond either end are ignored.
		if (index >= 0 && index < allPersons.size()) {
			setPerson(ViewUtils.viewed(allPersons.get(index)));
		}
	}

	@Override
	public List<Action> getActions() {
		return List.of(new PersonEditAction(), new NewPersonContactAction());
	}

	private class PersonEditAction extends Action {

		@Override
		public void run() {
			// After saving, the page shows the saved person.
			new PersonEditor(person, PersonForm.PersonFormType.PERSON).run(PersonPage.this::setPerson);
		}
	}

	private class NewPersonContactAction extends Action {

		@Override
		public void run() {
			Contact contact = new Contact();
			// The contact holds a view of the person, which keeps the person fixed in ContactForm.
			contact.person = ViewUtils.view(person, new PersonView());
			contact.date = LocalDate.now();
			// Afterwards the page reloads its content for the same person.
			new ContactTablePage.ContactEditor(contact).run(c -> setPerson(person));
		}
	}

	/**
	 * The documents are no field of the person; the form reads them from this page.
	 */
	private class DocumentsProperty extends VirtualProperty {

		// the resources of the element are looked up under the class declaring it
		@Override
		public Class<?> getDeclaringClass() {
			return PersonPage.class;
		}

		@Override
		public String getName() {
			return "documents";
		}

		@Override
		public Class<?> getClazz() {
			return List.class;
		}

		@Override
		public Object getValue(Object object) {
			// The object argument is ignored; the value is always the page's current documents.
			return documents;
		}

		@Override
		public void setValue(Object object, Object value) {
			// read only
		}
	}
}

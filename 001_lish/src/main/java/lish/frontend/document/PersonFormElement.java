/*
 * A form element for choosing a person. The user can type a name, search in a dialog or pick from
 * suggestions, and the given Criteria limits the choice, e.g. to customers or suppliers. parse
 * resolves typed text to a single active person. search and the suggestion search query active
 * persons that match the text and criteria, ordered by number. Captions and dialog titles depend
 * on whether criteria is the customer or the supplier constant. Each change also reaches the
 * optional ChangeListener after the superclass has handled it.
 */
package lish.frontend.document;

import java.text.MessageFormat;
import java.util.List;

import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.resources.Resources;

public class PersonFormElement extends LookupFormElement.LookupSearchFormElement<PersonView> implements AbstractLookupFormElement.LookupParser {

	/**
	 * Result columns of the lookup: number, salutation or company, name, street and zip with city.
	 */
	public static final Object[] PERSON_COLUMNS = new Object[] {
		PersonView.$.number,
		PersonView.$.getSalutationOrCompany(),
		PersonView.$.getName(),
		PersonView.$.address.street,
		PersonView.$.address.getZipCity()
	};
	
	/**
	 * Added to every query, and compared by identity with Person.CUSTOMER and Person.SUPPLIER to
	 * choose labels.
	 */
	private final Criteria criteria;
	/**
	 * May be null, in which case fireChange does only the superclass work.
	 */
	private final ChangeListener<PersonView> changeListener;

	public PersonFormElement(PersonView key, Criteria criteria) {
		this(key, criteria, null);
	}

	public PersonFormElement(PersonView key, Criteria criteria, ChangeListener<PersonView> changeListener) {
		super(key, PERSON_COLUMNS);
		this.criteria = criteria;
		this.changeListener = changeListener;
	}

	@Override
	public String getCaption() {
		// Properties declared on Bill keep the property caption; elsewhere the customer and
		// supplier criteria replace it, and other criteria fall back to it as well.
		if (getProperty().getDeclaringClass() != Bill.class) {
			if (criteria == Person.CUSTOMER) {
				return Resources.getString("Customer");
			} else if (criteria == Person.SUPPLIER) {
				return Resources.getString("Supplier");
			}
		}
		return super.getCaption();
	}

	
	@Override
	public Object parse(String s) {
		// Text shorter than two characters never reaches the backend and yields null.
		if (s == null || s.length() < 2) {
			return null;
		}
		List<PersonView> personList = Backend.find(PersonView.class, By.search(s).and(criteria).and(Person.$.active()).order(Person.$.number));
		// Only an unambiguous match is accepted: if "Mu" matches two persons, or none, the result
		// is null.
		if (personList.size() == 1) {
			return personList.get(0);
		} else {
			return null;
		}
	}

	@Override
	protected String render(PersonView person) {
		return person != null ? person.render().toString() : null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void inputChanged(Frontend.IComponent source) {
		// When the base handling leaves a person selected, the input text is replaced by that
		// person's rendering.
		super.inputChanged(source);
		PersonView person = getValue();
		if (person != null) {
			((Frontend.Input<String>) source).setValue(render(person));
		}
	}

	@Override
	protected String getDialogTitle() {
		String person;
		// Same identity checks as getCaption, but without the Bill exception; other criteria use
		// the generic "person" text.
		if (criteria == Person.CUSTOMER) {
			person = Resources.getString("Customer");
		} else if (criteria == Person.SUPPLIER) {
			person = Resources.getString("Supplier");
		} else {
			person = Resources.getString("person");
		}
		// The role name is passed as the first argument of the resource message pattern.
		return MessageFormat.format(Resources.getString("PersonFormElement.dialog"), person);
	}
	
	public void setPerson(PersonView person) {
		// Identity comparison: the same object is not set again, but an equal, different instance
		// is.
		if (person != super.getValue()) {
			super.setValueInternal(person);
		}
	}

	public void setPerson(Person person) { 
		setPerson(ViewUtils.view(person, new PersonView()));
	}

	@Override
	public boolean changeOnFocus() {
		// Always false.
		return false;
	}
	
	@Override
	public List<PersonView> search(String searchText) {
		// Same filters as parse, but with no length check, and any number of results is returned.
		return Backend.find(PersonView.class, Person.$.active().and(By.search(searchText).and(criteria)).order(Person.$.number));
	}
	
	@Override
	protected Frontend.Search<String> getSuggestionSearch() {
		return searchText -> {
			// At most ten persons are fetched; after distinct, repeated names leave fewer than ten
			// suggestions.
			List<PersonView> persons = Backend.find(PersonView.class, Person.$.active().and(By.search(searchText).and(criteria)).order(Person.$.number).limit(10));
			return persons.stream().map(p -> p.name).distinct().toList();
		};
	}

	@Override
	protected void fireChange() {
		super.fireChange();
		if (changeListener != null) { 
			changeListener.changed(getValue());
		}
	}
	
	@Override
	protected String getLookupDescription() {
		// A German suffix is appended to the dialog title.
		return getDialogTitle() + " aus bestehenden Daten";
	}
}

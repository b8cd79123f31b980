/*
 * One page class serves three person lists, chosen by PagePersonType. The type gives the list's
 * filter criteria, route, title and action resource keys, and the form type for a new person. load
 * keeps the rows it finds, and PersonPage is opened with that list and type so it can wheel
 * through the same rows and route under the same list. A one-field filter form reloads the table
 * on each change and hides inactive persons unless showInactive is set.
 */
package lish.frontend.person;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

/**
 * Lists all persons, the customers or the suppliers (routes /persons, /customers, /suppliers).
 */
public class PersonTablePage extends TablePage<PersonView> implements Routing.Routable {

	/**
	 * The constant names are the list routes; a null criteria means no filter on the role.
	 */
	public enum PagePersonType {
		persons(null, PersonForm.PersonFormType.NEW_PERSON),
		customers(Person.CUSTOMER, PersonForm.PersonFormType.NEW_CUSTOMER),
		suppliers(Person.SUPPLIER, PersonForm.PersonFormType.NEW_SUPPLIER);

		private final Criteria criteria;
		private final PersonForm.PersonFormType newPersonFormType;

		private PagePersonType(Criteria criteria, PersonForm.PersonFormType newPersonFormType) {
			this.criteria = criteria;
			this.newPersonFormType = newPersonFormType;
		}

		/**
		 * Route of the page of one person, e.g. "customer" for the customers.
		 */
		public String getBase() {
			// Drops the last letter: "suppliers" gives "supplier".
			return name().substring(0, name().length() - 1);
		}

		/**
		 * A person marked both customer and supplier counts as customer, as that check comes
		 * first; null flags count as not set.
		 */
		public static PagePersonType of(Person person) {
			if (Boolean.TRUE.equals(person.isCustomer)) {
				return customers;
			} else if (Boolean.TRUE.equals(person.isSupplier)) {
				return suppliers;
			} else {
				return persons;
			}
		}
	}

	private final PagePersonType pagePersonType;
	private final PersonFilter filter = new PersonFilter();
	/**
	 * Stays null until load has run.
	 */
	private List<PersonView> allPersons;

	public PersonTablePage(PagePersonType pagePersonType) {
		this.pagePersonType = pagePersonType;
	}

	@Override
	public String getTitle() {
		// Title key is, e.g., "PersonTablePage.customers".
		return Resources.getString(PersonTablePage.class.getSimpleName() + "." + pagePersonType.name());
	}

	@Override
	public String getRoute() {
		return "/" + pagePersonType.name();
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<PersonFilter> form = new Form<>(1);
		form.line(PersonFilter.$.showInactive);
		// Each change of the filter form reloads the rows.
		form.setChangeListener(source -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] {
			createNumberColumn(),
			PersonView.$.getSalutationOrCompany(),
			PersonView.$.getName(),
			PersonView.$.address.street,
			PersonView.$.address.getZipCity(),
			PersonView.$.email,
			PersonView.$.phone
		};
	}

	protected Column<PersonView, String> createNumberColumn() {
		return new Column<PersonView, String>(PersonView.$.number) {
			@Override
			public String getRoute(PersonView person, String value) {
				// E.g. "/customer/<id>" on the customers list, matching the id
				// PersonPage.getPersonId answers for that type.
				return "/" + pagePersonType.getBase() + "/" + person.id;
			}

			@Override
			public void run(PersonView person) {
				action(person);
			}
		};
	}

	@Override
	protected List<PersonView> load() {
		// Example: customers with showInactive false gives active and CUSTOMER; persons with
		// showInactive true leaves null, hence By.all below.
		Criteria criteria = filter.showInactive ? pagePersonType.criteria : Person.$.active().and(pagePersonType.criteria);
		if (criteria == null) {
			criteria = By.all();
		}
		// The loaded list is kept, so the page of a person can step through the same rows.
		allPersons = Backend.find(PersonView.class, criteria.order(Person.$.number));
		return allPersons;
	}

	@Override
	public void action(PersonView person) {
		// The page gets the kept rows and this list's type, for wheeling and routing.
		Frontend.show(new PersonPage(ViewUtils.viewed(person), allPersons, pagePersonType));
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new NewPersonTableAction(), new PersonTableEditAction());
	}

	/**
	 * The number is drawn only when the action runs, as the action is kept by the page.
	 */
	private class NewPersonTableAction extends Action {

		@Override
		protected String getResourceName() {
			// A separate caption key per list type.
			return NewPersonTableAction.class.getSimpleName() + "." + pagePersonType.name();
		}

		@Override
		public void run() {
			Person person = new Person();
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.address.country = Settings.get().country;
			// The preset role matches the form type, which shows that role read-only.
			person.isCustomer = pagePersonType == PagePersonType.customers;
			person.isSupplier = pagePersonType == PagePersonType.suppliers;
			// After saving, the table is refreshed and the new person's page opens under this
			// list.
			new PersonEditor(person, pagePersonType.newPersonFormType).run(newPerson -> {
				refresh();
				Frontend.show(new PersonPage(newPerson, allPersons, pagePersonType));
			});
		}
	}

	private class PersonTableEditAction extends AbstractObjectAction<PersonView> {

		@Override
		public void run() {
			// Edits the full person behind the selected view with type PERSON, so both roles stay
			// editable.
			new PersonEditor(ViewUtils.viewed(getSelectedObject()), PersonForm.PersonFormType.PERSON).run(person -> refresh());
		}
	}

	public static class PersonFilter {
		public static final PersonFilter $ = Keys.of(PersonFilter.class);

		/**
		 * False by default, so only active persons are listed at first.
		 */
		public Boolean showInactive = false;
	}
}

/*
 * Builds the four-column form of a person, editable or read-only, with its layout chosen by a
 * PersonFormType. A key repeated on a line spans that many columns. In editable mode, dependencies
 * fill the city from the zip. They also keep the address names in step with salutation, title,
 * first name and name until the names are written by hand. The nested list element edits a stored
 * person's further named addresses and is left out for new persons.
 */
package lish.frontend.person;

import java.util.List;
import java.util.Objects;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.CountryFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.common.Salutation;
import lish.model.common.Title;
import lish.model.person.Person;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.StringUtils;

/**
 * Form of a person: editable in the PersonEditor, read-only on the PersonPage. The form type tells
 * whether the person is new, which role the caller has already given it and whether the address
 * is required.
 */
public class PersonForm extends LisheaneForm<Person> {

	/**
	 * PERSON is a stored person; each other constant is a new one, some with a preset role, some
	 * also with a required address.
	 */
	public enum PersonFormType {
		PERSON, NEW_PERSON, NEW_CUSTOMER, NEW_CUSTOMER_WITH_ADDRESS, NEW_SUPPLIER, NEW_SUPPLIER_WITH_ADDRESS;

		public boolean isNew() {
			return this != PERSON;
		}

		/**
		 * The two customer types and the two supplier types make the matching role checkbox
		 * read-only, so the preset role cannot be unticked.
		 */
		public boolean isCustomer() {
			return this == NEW_CUSTOMER || this == NEW_CUSTOMER_WITH_ADDRESS;
		}

		public boolean isSupplier() {
			return this == NEW_SUPPLIER || this == NEW_SUPPLIER_WITH_ADDRESS;
		}

		/**
		 * Only the two WITH_ADDRESS types make street, zip and city required, both in the form
		 * marks and in the PersonEditor validation.
		 */
		public boolean isAddressNotEmpty() {
			return this == NEW_CUSTOMER_WITH_ADDRESS || this == NEW_SUPPLIER_WITH_ADDRESS;
		}
	}

	public PersonForm(PersonFormType personFormType, boolean editable) {
		// Four columns: the lines below repeat keys or add empty strings to fill them.
		super(editable, 4, Form.DEFAULT_COLUMN_WIDTH);

		// The number is always read-only; a new person gets it before the form opens.
		line(Person.$.isCompany, code(Person.$.salutation), code(Person.$.title), Form.readonly(Person.$.number));
		// First name and name take two columns each.
		line(Person.$.firstName, Person.$.firstName, Person.$.name, Person.$.name);

		Object names = editable ? new StringFormElement(Person.$.address.names, 2) : new TextFormElement(Person.$.address.names, 2);
		line(names);
		// Street spans three columns and country the fourth; the country is a combo box of ISO
		// codes only when editable.
		Object street = Form.notEmpty(Person.$.address.street, personFormType.isAddressNotEmpty());
		line(street, street, street, editable ? new CountryFormElement(Person.$.address.country) : Person.$.address.country);
		Object city = Form.notEmpty(Person.$.address.city, personFormType.isAddressNotEmpty());
		// Zip takes one column and city the other three.
		line(Form.notEmpty(Person.$.address.zip, personFormType.isAddressNotEmpty()), city, city, city);
		line(Person.$.email, Person.$.email, Person.$.phone, Person.$.phone);

		// A role the caller has given the new person stays, so the person fits the document it is
		// created for.
		line(personFormType.isCustomer() ? Form.readonly(Person.$.isCustomer) : Person.$.isCustomer,
				personFormType.isSupplier() ? Form.readonly(Person.$.isSupplier) : Person.$.isSupplier,
				code(Person.$.tariff), editable ? new CurrencyFormElement(Person.$.currency) : Person.$.currency);
		// The empty strings pad the line to four columns.
		line(Person.$.paymentType, Person.$.paymentInDays, "", "");

		// Further addresses are shown only for PERSON, as every other type is new.
		if (!personFormType.isNew()) {
			NamedAddressListFormElement addresses = new NamedAddressListFormElement(Person.$.addresses, editable);
			line(addresses, addresses, Person.$.active, "");
		}
		line(editable ? new StringFormElement(Person.$.note, 3) : new TextFormElement(Person.$.note, 3));

		if (editable) {
			// Typing a zip lets cityUpdater set the city of the person's own address.
			addDependency(Person.$.address.zip, (zip, person) -> AddressObjectFormElement.cityUpdater(zip, person.address), Person.$.address.city);

			// Each dependency passes the changed value as argument, while p's own fields build the
			// previous names that names() compares against.
			addDependency(Person.$.salutation, (salutation, p) -> names(p, salutation, p.title, p.firstName, p.name), Person.$.address.names);
			addDependency(Person.$.title, (title, p) -> names(p, p.salutation, title, p.firstName, p.name), Person.$.address.names);
			addDependency(Person.$.firstName, (firstName, p) -> names(p, p.salutation, p.title, firstName, p.name), Person.$.address.names);
			addDependency(Person.$.name, (name, p) -> names(p, p.salutation, p.title, p.firstName, name), Person.$.address.names);
		}
	}

	/**
	 * Code fields get a combo box with an empty entry for null when editable; read-only they are
	 * shown by their key.
	 */
	private <C extends org.minimalj.model.Code> Object code(C key) {
		return editable ? new LisheaneCodeFormElement<>(key, ComboBoxFormElement.EMPTY_NULL_STRING) : key;
	}

	/**
	 * The names of the address follow the name of the person as long as they have not been
	 * written by hand (documents take the whole address, names included).
	 */
	private static String names(Person person, Salutation salutation, Title title, String firstName, String name) {
		// Example: the names were built as "Anna Muster" and the first name becomes "Eva"; the
		// stored names equal the previous ones, so the new ones are returned. Names typed by hand,
		// such as "Familie Muster", differ from the previous names and are kept.
		String names = names(salutation, title, firstName, name);
		String previousNames = names(person.salutation, person.title, person.firstName, person.name);
		if (StringUtils.isEmpty(person.address.names) || Objects.equals(person.address.names, previousNames)) {
			return names;
		} else {
			return person.address.names;
		}
	}

	/**
	 * Uses Address.setNames on a scratch address, so the person's address is not touched here.
	 */
	private static String names(Salutation salutation, Title title, String firstName, String name) {
		Address address = new Address();
		address.setNames(salutation, title, firstName, name);
		return address.names;
	}

	/**
	 * The further addresses of a person (e.g. delivery addresses), offered when a document address
	 * is chosen.
	 */
	public static class NamedAddressListFormElement extends ListFormElement<NamedAddress> {

		public NamedAddressListFormElement(List<NamedAddress> key, boolean editable) {
			super(Keys.getProperty(key), editable);
		}

		@Override
		protected CharSequence render(NamedAddress namedAddress) {
			// A named entry renders as "name: address line", an unnamed one as the line alone.
			String address = namedAddress.address.renderAsLine();
			return StringUtils.isEmpty(namedAddress.name) ? address : namedAddress.name + ": " + address;
		}

		@Override
		protected NamedAddress createEntry() {
			NamedAddress namedAddress = new NamedAddress();
			// A new further address starts in the country from the settings.
			namedAddress.address.country = Settings.get().country;
			return namedAddress;
		}

		@Override
		protected Form<NamedAddress> createForm(boolean newObject) {
			// This form is always editable, whatever the editable flag of the list element.
			Form<NamedAddress> form = new Form<>(true, 4);
			form.line(NamedAddress.$.name);
			form.line(new StringFormElement(NamedAddress.$.address.names, 2));
			Object street = NamedAddress.$.address.street;
			form.line(street, street, street, new CountryFormElement(NamedAddress.$.address.country));
			Object city = NamedAddress.$.address.city;
			form.line(NamedAddress.$.address.zip, city, city, city);
			// Same zip-to-city dependency as the person's own address.
			form.addDependency(NamedAddress.$.address.zip, (zip, namedAddress) -> AddressObjectFormElement.cityUpdater(zip, namedAddress.address), NamedAddress.$.address.city);
			return form;
		}
	}
}

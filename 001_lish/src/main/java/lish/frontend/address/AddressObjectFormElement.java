package lish.frontend.address;

import java.util.List;

import lish.model.address.Address;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormLookupFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

/**
 * Address object of an entity (for example the own postal address in the settings), shown in one
 * line and edited in a dialog.
 */
public class AddressObjectFormElement extends FormLookupFormElement<Address> {

	public AddressObjectFormElement(Address key) {
		super(key, true);
	}

	@Override
	protected String render(Address address) {
		return address != null ? address.renderAsLine() : null;
	}

	@Override
	protected Form<Address> createForm() {
		Form<Address> form = new Form<>(true, 9, 20);
		form.line(new StringFormElement(Address.$.names, 3));
		form.line(Address.$.street);
		StringFormElement zip = new StringFormElement(Address.$.zip, 1);
		Object city = Address.$.city;
		// Repeating an element widens it: country one column, zip two, city six.
		form.line(new StringFormElement(Address.$.country, 1), zip, zip, city, city, city, city, city, city);
		// Each change of zip asks cityUpdater for the city.
		form.addDependency(Address.$.zip, AddressObjectFormElement::cityUpdater, Address.$.city);
		return form;
	}

	/**
	 * Fills an empty city from a stored person address with the same zip. A city already entered
	 * is kept.
	 */
	public static String cityUpdater(String zip, Address address) {
		// There is no lookup without a zip, or when a city is already there.
		if (StringUtils.isEmpty(zip) || !StringUtils.isEmpty(address.city)) {
			return address.city;
		}
		// The first person found with this zip gives the city. Without such a person the city
		// stays as it is.
		List<Person> persons = Backend.find(Person.class, By.field(Person.$.address.zip, zip).limit(1));
		return !persons.isEmpty() ? persons.get(0).address.city : address.city;
	}

}

/*
 * Checks the customer pages against demo data through the shared client of DemoDataTest: the
 * customer list filter, creating customers from the list and from the start page, e-mail
 * validation, and the documents and contacts on a customer's page.
 */
package lish.frontend.person;

import static org.junit.jupiter.api.Assertions.*;

import lish.DemoDataTest;
import lish.model.person.Contact;
import lish.model.person.Person;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class CustomerJobsTest extends DemoDataTest {

	@Test
	public void customerListShowsCustomersOnly() {
		// The list must show a demo customer and must not show a demo supplier.
		String output = client.open("/customers").output();
		assertTrue(output.contains("Tanzschule Rhythmus GmbH"));
		assertFalse(output.contains("Tanzschuh AG"), "a supplier is no customer");
	}

	@Test
	public void newCustomerIsSavedAndShown() {
		client.open("/customers").click("Neuer Kunde");
		// Only first name and name are entered, and the address names are expected to be built as
		// first name followed by name.
		client.set("Vorname", "Hans").set("Name", "Muster").set("E-Mail", "hans@example.ch").click("Ok");

		Person person = Backend.find(Person.class, By.field(Person.$.name, "Muster")).get(0);
		assertTrue(person.isCustomer);
		assertEquals("Hans Muster", person.address.names);
		assertTrue(client.output().contains("/customer/" + person.id));
	}

	@Test
	public void startPageTakesANumberOnlyForTheCustomerEntered() {
		// Both customers are created one right after the other, so their numbers must be
		// consecutive.
		client.open("/customers").click("Neuer Kunde").set("Name", "Vorher").click("Ok");
		// The start page is opened twice before the entry; if opening it drew a number, the second
		// customer would be more than one ahead.
		client.open("/").open("/").click("Neuer Kunde").set("Name", "Nachher").click("Ok");
		assertEquals(Integer.parseInt(number("Vorher")) + 1, Integer.parseInt(number("Nachher")));
	}

	/**
	 * Reads the stored number of the first person found with the given name.
	 */
	private static String number(String name) {
		return Backend.find(Person.class, By.field(Person.$.name, name)).get(0).number;
	}

	@Test
	public void invalidEmailIsRefused() {
		client.open("/customers").click("Neuer Kunde");
		// The error shows while the form is being filled in, before Ok is clicked.
		String output = client.set("Name", "Falsch").set("E-Mail", "keine-adresse").output();
		assertTrue(output.contains("Ungültige E-Mail-Adresse"));
		client.click("Ok");
		// Ok on the invalid form stores no person.
		assertTrue(Backend.find(Person.class, By.field(Person.$.name, "Falsch")).isEmpty());
	}

	@Test
	public void personPageShowsDocumentsAndNewContact() {
		Person school = Backend.find(Person.class, By.field(Person.$.name, "Tanzschule Rhythmus GmbH")).get(0);
		client.open("/customer/" + school.id);
		// Delivery orders and invoices are recognised in the output by their number prefixes.
		assertTrue(client.output().contains("AT-"), "the delivery order is among the documents");
		assertTrue(client.output().contains("RG-"), "its invoice too");

		client.click("Neuer Kontakt").set("Text", "Offerte besprochen").click("Ok");

		// The contact is stored with a link to the customer and is found through that link.
		Contact contact = Backend.find(Contact.class, By.field(Contact.$.person, school)).get(0);
		assertEquals("Offerte besprochen", contact.text);
		assertTrue(client.output().contains("Offerte besprochen"), "the contact is listed on the person page");
	}
}

/*
 * Collects everything linked to one person into a single list of document views: offers, sales,
 * invoices, bills, purchases, reminders and contact entries. The filter built from the person is
 * handed to the superclass, which loads each document class through it, while contacts are queried
 * here. The combined list is sorted newest first.
 */
package lish.backend.person;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.model.document.DocumentView;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;

import org.minimalj.repository.query.By;

public class PersonDocumentLoader extends DocumentLoader {
	private static final long serialVersionUID = 1L;

	public PersonDocumentLoader(Person person) {
		super(new PersonDocumentFilter(person));
	}

	@Override
	public List<DocumentView> execute() {
		List<DocumentView> result = new ArrayList<>();
		result.addAll(loadDocuments(Offer.class));
		result.addAll(loadDocuments(Sale.class));
		result.addAll(loadDocuments(Invoice.class));
		result.addAll(loadDocuments(Bill.class));
		result.addAll(loadDocuments(Purchase.class));
		result.addAll(loadDocuments(Reminder.class));
		result.addAll(loadContacts());

		// Sorting ascending by date and then by last update, then reversing, puts the latest date
		// first and, within one day, the most recently updated entry first.
		Comparator<DocumentView> comparator = Comparator.comparing(o -> o.date);
		result.sort(comparator.thenComparing(o -> o.lastUpdate));
		Collections.reverse(result);
		return result;
	}

	/**
	 * Loads at most the 50 newest contacts of the person and shows each as a view with its contact
	 * type name as number and its text as note.
	 */
	public List<DocumentView> loadContacts() {
		List<Contact> contacts = repository().find(Contact.class, By.field(Contact.$.person, getPerson()).order(Contact.$.date, false).order(Contact.$.lastUpdate, false).limit(50));
		return contacts.stream().map(c -> {
			DocumentView documentView = new DocumentView();
			documentView.documentType = DocumentView.DocumentType.Contact;
			documentView.number = c.type.name();
			documentView.date = c.date;
			documentView.note = c.text;
			documentView.lastUpdate = c.lastUpdate;

			return documentView;
		}).toList();
	}
}

/*
 * Lists reminders, all of them or those of one given person, through the generic document table
 * built on the Reminder keys, and puts nothing into the new-document action group.
 */
package lish.frontend.finance;

import lish.frontend.document.DocumentTablePage;
import lish.model.person.Person;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.frontend.action.ActionGroup;

public class ReminderTablePage extends DocumentTablePage<Reminder, ReminderPosition> {

	public ReminderTablePage() {
		super(Reminder.$);
	}
	
	public ReminderTablePage(Person person) {
		super(Reminder.$, person);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// no action for creating new reminders on this page
	}
}

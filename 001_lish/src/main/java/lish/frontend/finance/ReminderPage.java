/*
 * Shows one reminder with its positions, passing the reminder and delivery views straight to
 * DocumentPage.
 */
package lish.frontend.finance;

import java.util.List;

import lish.frontend.document.DocumentPage;
import lish.model.document.DocumentView;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

public class ReminderPage extends DocumentPage<Reminder, ReminderPosition> {

	public ReminderPage(Reminder reminder, List<DocumentView> allDeliveries) {
		super(reminder, allDeliveries);
	}

}

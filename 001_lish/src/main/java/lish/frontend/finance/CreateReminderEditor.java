/*
 * Builds a dunning reminder from a selected invoice row. selectionChanged stores the selection and
 * enables the editor only for an accepted document status. createObject resolves the stored
 * selection to an Invoice and adds one position for each open invoice of that customer. createForm
 * shows the address, the dunning level and a table of positions, and save hands the reminder to a
 * backend transaction. createObject depends on selectionChanged having stored a selection first.
 */
package lish.frontend.finance;

import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.PersonView;
import lish.model.sale.Invoice;
import lish.model.sale.Reminder;
import lish.model.sale.ReminderPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;

/**
 * Editor für Mahnungen
 */
public class CreateReminderEditor extends Editor.SimpleEditor<Reminder> implements TablePage.ObjectAction<Object> {

	private Object selectedObject;
	private TableFormElement<ReminderPosition> positionsFormElement;
	
	public CreateReminderEditor() {
		super();
		// The editor starts disabled and stays so until a selection with an accepted status
		// arrives.
		setEnabled(false);
	}

	@Override
	public final void selectionChanged(Object selectedObject) {
		this.selectedObject = selectedObject;
		
		DocumentStatus status = null;
		if (selectedObject instanceof DocumentView) {
			status = ((DocumentView)selectedObject).status;
		} else if (selectedObject instanceof Invoice) {
			status = ((Invoice)selectedObject).getDocumentStatus();
		}
		// A null selection, or an object that is neither a DocumentView nor an Invoice, leaves
		// status null and so disables the editor.
		setEnabled(status != null && accept(status));
	}
	
	/**
	 * A DocumentView only carries an id, so the full Invoice is read from the backend; any other
	 * non-null type throws IllegalArgumentException.
	 */
	public Invoice getSelectedDocument() {
		if (this.selectedObject instanceof DocumentView) {
			return Backend.read(Invoice.class, ((DocumentView)selectedObject).id);
		} else if (selectedObject instanceof Invoice) {
			return (Invoice)selectedObject;
		} else if (selectedObject == null) {
			return null;
		} else {
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	/**
	 * Subclasses may override this; here only open documents are accepted.
	 */
	protected boolean accept(DocumentStatus status) {
		return status == DocumentStatus.open;
	}

	@Override
	protected Reminder createObject() {
		Invoice invoice = getSelectedDocument();
		PersonView customer = invoice.getPerson();

		final Reminder reminder = new Reminder();
		reminder.init();
		reminder.address = customer.address.toLine();
		reminder.setPerson(customer);
		reminder.status = Reminder.ReminderStatus.open;

		// find all open invoices of the customer
		List<Invoice> openInvoices = Backend.find(Invoice.class, By.field(Invoice.$.customer, invoice.customer).and(By.field(Invoice.$.status, Invoice.InvoiceStatus.open)));
		// The query matches both customer and open status, so the selected invoice is listed only
		// if it is still open.
		for (Invoice openInvoice : openInvoices) {
			ReminderPosition reminderPosition = new ReminderPosition();
			reminderPosition.reminder = reminder;
			reminderPosition.invoice = openInvoice;
			reminder.positions.add(reminderPosition);
		}
		// The value is calculated after all positions are added, so it covers every listed
		// invoice.
		reminder.value = reminder.calcValue();
		return reminder;
	}

	@Override
	protected Form<Reminder> createForm() {
		Form<Reminder> form = new Form<>(true, 6, 40);

		AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Reminder.$.address);
		// The address element is given twice and three empty strings pad the line, which puts the
		// dunning level as the last of six entries.
		form.line(addressFormElement, addressFormElement, "", "", "", Reminder.$.dunningLevel);

		form.group("assignments");
		PositionFormFactory formFactory = new PositionFormFactory();
		positionsFormElement = new TableFormElement<ReminderPosition>(Reminder.$.positions, formFactory, true);
		form.line(positionsFormElement);

		return form;
	}

	@Override
	public int getWidth() {
		return 900;
	}

	@Override
	protected void validate(Reminder reminder, List<ValidationMessage> validationMessages) {
		super.validate(reminder, validationMessages);
	}

	@Override
	protected Reminder save(Reminder reminder) {
		Backend.execute(new SaveDocumentTransaction(reminder));
		return reminder;
	}

	public static class PositionFormFactory implements TableFormElement.TableRowFormFactory<ReminderPosition> {

		@Override
		public Form<ReminderPosition> create(ReminderPosition rowPosition, int row, boolean editable) {
			Form<ReminderPosition> form = new Form<>(editable, 10, 16);

			// Only row 0 shows captions, so the table has a single header row.
			form.setIgnoreCaption(row > 0);

			form.line(
					Form.readonly(ReminderPosition.$.invoice.number),
					Form.readonly(ReminderPosition.$.invoice.date), "",
					Form.readonly(ReminderPosition.$.invoice.value),
					ReminderPosition.$.dunningLevel
					);

			return form;
		}

	}
}

/*
 * Lists invoices in the shared document table. It puts the due date in front of the inherited
 * person columns and the open value after the inherited additional columns. Its new-document
 * action group offers direct invoice and receipt creation, followed by a separator.
 */
package lish.frontend.sale;

import java.util.ArrayList;
import java.util.Collection;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.action.ActionGroup;

public class InvoiceTablePage extends DocumentTablePage<Invoice, InvoicePosition> {

	public InvoiceTablePage() {
		super(Invoice.$);
	}

	@Override
	protected Collection<Object> createPersonColumns() {
		ArrayList<Object> columns = new ArrayList<Object>();
		columns.add(DocumentView.$.dueDate);
		// Due date is added first so it stays the leftmost of the person-related columns.
		columns.addAll(super.createPersonColumns());
		return columns;
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<Object>();
		columns.addAll(super.getAdditionalColumns());
		// Appended last, the open value becomes the final column of the table.
		columns.add(DocumentView.$.getValueOpen());
		return columns;
	}
	
	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new DirectSaleCreator.InvoiceCreator());
		actions.add(new DirectSaleCreator.ReceiptCreator());
		actions.addSeparator();
	}
}

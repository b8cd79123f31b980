/*
 * Lists bills, either all of them or those of one person. For persons it shows due date and names
 * columns, and it appends an open-value column after the inherited extra columns. Its only
 * new-document action is a bill creator followed by a separator.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.frontend.finance.BillCreator;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.frontend.action.ActionGroup;

public class BillTablePage extends DocumentTablePage<Bill, BillPosition> {

	public BillTablePage() {
		super(Bill.$);
	}
	
	public BillTablePage(Person person) {
		super(Bill.$, person);
	}
	
	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(
				DocumentView.$.dueDate,
				DocumentView.$.getNames());
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		// The inherited columns are added first, so the open value always ends up as the last
		// column.
		columns.addAll(super.getAdditionalColumns());
		columns.add(DocumentView.$.getValueOpen());
		return columns;
	}
	
	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// The creator is built with the type niu, and the separator divides it from any actions
		// added after it.
		actions.add(new BillCreator(BillCreator.BillCreatorType.niu));
		actions.addSeparator();
	}

}

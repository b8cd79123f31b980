/*
 * Lists intakes with a single names column for persons. A new intake can be started from a
 * purchase editor, or from a productions editor that is given an empty list and the intake stock
 * transaction type.
 */
package lish.frontend.purchase;

import java.util.Collection;
import java.util.List;

import lish.frontend.article.ProductionsEditor;
import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;

public class IntakeTablePage extends DocumentTablePage<Intake, IntakePosition> {

	public IntakeTablePage() {
		super(Intake.$);
	}
	
	@Override
	protected Collection<Object> createPersonColumns() {
		return List.of(
				DocumentView.$.getNames());
	}

	@Override
	public List<Action> getTableActions() {
		// Only delegates, so the table keeps the inherited actions.
		return super.getTableActions();
	}
	
	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		actions.add(new PurchaseEditor());
		// The separator divides these two creators from any actions added after them.
		actions.add(new ProductionsEditor(List.of(), StockTrxType.intake));
		actions.addSeparator();
	}
}

/*
 * Edits a stock relocation: a header line with date, read-only source stock, target stock and
 * note, followed by a table of positions. createObject copies a stored relocation, creates a new
 * one with a first position, or edits an unsaved one as given. The target-stock element's callback
 * recomputes the shared stocks list and rebuilds the position table, whose row forms offer that
 * list in each row's target combo box. Saving runs SaveRelocationTransaction through the backend.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.SaveRelocationTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.StockFormElement;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock.StockRef;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.util.CloneHelper;

public class RelocationEditor extends Editor.SimpleEditor<Relocation> {

	/**
	 * Shared by the header form and every row form.
	 */
	private static final int COLUMN_WIDTH = 48;

	private final Relocation relocation;
	private FormElement<?> stockFormElement;
	/**
	 * Choices for each row's target combo box; empty until a target stock is chosen, replaced
	 * whenever it changes.
	 */
	private List<StockRef> stocks = List.of();
	private TableFormElement<RelocationPosition> positionsFormElement;

	public RelocationEditor(Relocation relocation) {
		this.relocation = relocation;
	}

	@Override
	protected Relocation createObject() {
		// A stored relocation, recognised by its id, is edited as a clone.
		if (relocation != null && relocation.id != null) {
			return CloneHelper.clone(relocation);
		} else if (relocation == null) {
			// This local shadows the field, which is null in this branch.
			Relocation relocation = CloneHelper.newInstance(Relocation.class);
			relocation.init();
			RelocationPosition position = new RelocationPosition();
			position.relocation = relocation;
			// A new relocation starts with one position numbered 1, linked back to its relocation.
			position.pos = 1;
			relocation.positions.add(position);
			return relocation;
		} else {
			// A relocation passed without an id is edited in place, not copied.
			return relocation;
		}
	}

	@Override
	protected Form<Relocation> createForm() {
		Form<Relocation> form = new Form<>(true, 12, COLUMN_WIDTH);

		stockFormElement = new StockFormElement(Relocation.$.toStock, () -> {
			// After the target stock changes, recompute the choices, clear cached row forms and
			// re-set the positions so each row is rebuilt with the new list.
			stocks = stocks(getObject().toStock);
			positionsFormElement.clearFormCache();
			positionsFormElement.setValueAndFireChange(positionsFormElement.getValue());
		});

		FormElementList line = new FormElementList();
		// Weights 2, 1, 2, 2, 2 and 3 add up to the form's 12 columns.
		line.add(Relocation.$.date, 2).add("", 1).add(Form.readonly(Relocation.$.fromStock), 2).add(stockFormElement, 2).add("", 2).add(Relocation.$.note, 3);
		form.line(line.toArray());

		form.group("positions");

		positionsFormElement = new TableFormElement<>(Relocation.$.positions, new RelocationPositionFormFactory(), true);

		form.line(positionsFormElement);
		return form;
	}

	/**
	 * Returns the active stocks within toStock followed by toStock itself read from the backend;
	 * null yields an empty immutable list.
	 */
	public static List<StockRef> stocks(StockRef toStock) {
		if (toStock != null) {
			List<StockRef> stocks = new ArrayList<>(StockRef.getActivesInStock(toStock));
			stocks.add(Backend.read(StockRef.class, toStock.id));
			return stocks;
		} else {
			return List.of();
		}
	}

	@Override
	protected Relocation save(Relocation object) {
		return Backend.execute(new SaveRelocationTransaction(object));
	}

	protected class RelocationPositionFormFactory implements TableFormElement.TableRowFormFactory<RelocationPosition> {
		@Override
		public Form<RelocationPosition> create(RelocationPosition rowPosition, int row, boolean editable) {
			Form<RelocationPosition> form = new Form<>(editable, 12, COLUMN_WIDTH);

			FormElementList elements = new FormElementList();

			// Row widths 1, 1, 3, 4, 2 and 1 also add up to 12 columns.
			elements.add(Form.readonly(RelocationPosition.$.pos), 1);

			elements.add(Form.readonly(RelocationPosition.$.article.number), 1);
			elements.add(Form.readonly(RelocationPosition.$.article.name), 3);
			elements.add(new PositionFormFactory.StockQtySelectionFormElement(RelocationPosition.$.stockQtySelection), 4);
			// The combo box captures the stocks list at row creation, which is why the callback
			// clears the form cache after the list changes.
			elements.add(new ComboBoxFormElement<>(RelocationPosition.$.toStock, stocks), 2);
			elements.add(RelocationPosition.$.qty, 1);

			form.line(elements.toArray());

			return form;
		}
	}
}

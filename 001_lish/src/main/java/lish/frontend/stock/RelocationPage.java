/*
 * Shows a stored relocation read-only on a document page. RelocationForm replaces the positions
 * group with a table whose rows come from RelocationPositionFormFactory. That factory receives the
 * relocation and the position key object from $.getPositionKeys(). Each row shows position number,
 * article link, name, quantity, target stock and target place.
 */
package lish.frontend.stock;

import java.util.List;

import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.model.document.DocumentView;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class RelocationPage extends DocumentPage<Relocation, RelocationPosition> {

	public RelocationPage(Relocation object, List<DocumentView> documents) {
		super(object, documents);
	}

	@Override
	protected Form<Relocation> createForm() {
		// The page form is always built non-editable.
		return new RelocationForm(false);
	}


	private static class RelocationForm extends DocumentForm<Relocation, RelocationPosition> {

		public RelocationForm(boolean editable) {
			super(Relocation.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory gets the whole document so each row's article link can see all of the
			// relocation's positions.
			RelocationPositionFormFactory positionFormFactory = new RelocationPositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}

	private static class RelocationPositionFormFactory implements TableFormElement.TableRowFormFactory<RelocationPosition> {
		private final RelocationPosition $;
		private final Relocation relocation;

		public RelocationPositionFormFactory(Relocation relocation, RelocationPosition $) {
			this.$ = $;
			this.relocation = relocation;
		}

		@Override
		public Form<RelocationPosition> create(RelocationPosition rowPosition, int row, boolean editable) {
			Form<RelocationPosition> form = new Form<>(editable, 14, 8);

			// Only the first row shows captions, so the table carries a single header.
			form.setIgnoreCaption(row > 0);
			Object number = ReadOnlyPositionFormFactory.createArticleLink(rowPosition, relocation.positions, rowPosition.article, $.article.number, row, true);
			Object text = new TextFormElement($.article.name, 1);
			Object qty = $.qty;
			// Two columns for the target: its stock, via getStock, and the stock reference itself.
			Object toStock = $.toStock.getStock();
			Object toPlace = $.toStock;
			// Repeating an element widens it over that many columns: the name spans five and the
			// quantity two.
			form.line($.pos, number, text, text, text, text, text,
					qty, qty, toStock, toPlace);

			return form;
		}
	}
}

/*
 * Builds the one-row forms for the total lines under a business document's position table, placing
 * each row's elements at the right end of a 12-column grid. Each total line type gets its own
 * layout. Modification rows edit a total amount, a reduction amount or a reduction percent, and
 * any edit asks the document form to recompute the totals. Total rows can offer actions that
 * append a total modification position to the document. A matching action removes the last
 * position again. Both actions then refresh reductions first and totals second through the
 * document form.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessDocument.TotalLine;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionType;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.CloneHelper;

public class TotalLineFormFactory<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>> implements TableFormElement.TableRowFormFactory<TotalLine> {

	/**
	 * Grid width of every row; add() fills the cells left of the given elements with empty strings
	 * so the elements end at the right edge.
	 */
	private static final int COLUMN_COUNT = 12;

	private final BusinessDocumentForm<DOCUMENT, P> documentForm;
	private final DOCUMENT document;
	private final P position;
	private final boolean bill;

	/**
	 * Always 0 with the constructors shown, so add() puts no empty cells after the elements.
	 */
	private final int paddingRight;

	/**
	 * With bill false, the total element offers all three kinds of total modification.
	 */
	public TotalLineFormFactory(BusinessDocumentForm<DOCUMENT, P> documentForm, DOCUMENT document, P position) {
		this(documentForm, document, position, false);
	}

	public TotalLineFormFactory(BusinessDocumentForm<DOCUMENT, P> documentForm, DOCUMENT document, P position, boolean bill) {
		this.documentForm = documentForm;
		this.document = document;
		this.position = position;
		this.bill = bill;
		this.paddingRight = 0;
	}

	/**
	 * Leading padding is COLUMN_COUNT minus the element count minus paddingRight; for three keys
	 * and no right padding that is 12 - 3 - 0 = 9 empty cells, then the three keys.
	 */
	private void add(FormElementList elementList, Object... keys) {
		elementList.add("", COLUMN_COUNT - keys.length - paddingRight);
		elementList.add(keys);
		elementList.add("", paddingRight);
	}

	@Override
	public Form<TotalLine> create(TotalLine totalLine, int row, boolean editable) {
		Form<TotalLine> form = new Form<>(editable, COLUMN_COUNT, 40);
		FormElementList elements = new FormElementList();

		switch (totalLine.type) {
		case modification:
			form.setIgnoreCaption(true);
			// Editable rows get a free text input for the label, read-only rows a plain text
			// display.
			FormElement<?> textFormElement = editable? new StringFormElement(TotalLine.$.getPositionText(), 1) : new TextFormElement(TotalLine.$.getPositionText(), 1);
			FormElement<?> displayPriceFormElement = createTotalModificationPriceFormElement(editable, TotalLine.$.getPositionDisplayValue());

			switch (totalLine.getPositionType()) {
			case totalAmount:
				add(elements, textFormElement, TotalLine.$.getPositionPrice(), displayPriceFormElement);
				// The price change triggers documentForm.updateTotals, and the returned zero
				// becomes the new display value. Without a document form no recompute is wired.
				if (documentForm != null) form.addDependency(TotalLine.$.getPositionPrice(), (BigDecimal price, TotalLine l) -> {
					documentForm.updateTotals();
					return BigDecimal.ZERO;
				}, TotalLine.$.getPositionDisplayValue());
				break;
			case totalReductionAmount:
				add(elements, textFormElement, TotalLine.$.getPositionPrice(), displayPriceFormElement);
				if (documentForm != null) form.addDependency(TotalLine.$.getPositionPrice(), (BigDecimal price, TotalLine l) -> {
					documentForm.updateTotals();
					return BigDecimal.ZERO;
				}, TotalLine.$.getPositionDisplayValue());
				break;
			case totalReductionPercent:
				// Percent reductions edit the reduction percentage instead of the price, with the
				// same recompute on change.
				add(elements, textFormElement, TotalLine.$.getPositionReductionPercent(), displayPriceFormElement);
				if (documentForm != null) form.addDependency(TotalLine.$.getPositionReductionPercent(), (BigDecimal reductionPercent, TotalLine l) -> {
					documentForm.updateTotals();
					return BigDecimal.ZERO;
				}, TotalLine.$.getPositionDisplayValue());
				break;
			default:
				// Only the three total modification types may appear in a modification row; any
				// other type fails with its name as the message.
				throw new IllegalArgumentException(totalLine.getPositionType() + "");
			}
			break;
		case totalExclVat:
			add(elements, createTotalFormElement(editable, TotalLine.$.totalExclVat));
			break;
		case vatPosition:
			// Captions are kept only for rows 0 and 1, so further VAT rows do not repeat them.
			form.setIgnoreCaption(row > 1);
			add(elements, TotalLine.$.vatText, TotalLine.$.value);
			break;
		case totalInclVat:
			// An empty string stands in when there is no nonzero rounding, so the row still has
			// two cells and the total stays in the same column.
			Object roundFormElement = totalLine.rounding != null && totalLine.rounding.signum() != 0 ? TotalLine.$.rounding : "";
			add(elements, roundFormElement, TotalLine.$.totalInclVat);
			break;
		case totalInclVatWithVatText:
			Object totalFormElement = createTotalFormElement(editable, TotalLine.$.totalInclVat);
			// The VAT text key is used only when the document shows VAT.
			Object vatText = document.showVat() ? TotalLine.$.vatText : "";
			// Text longer than 16 characters puts the VAT key in a second cell. With showVat, a
			// 20-character text and no rounding, the row is 9 empty cells, the VAT key twice, then
			// the total.
			Object longVatText = totalLine.vatText != null && totalLine.vatText.length() > 16 ? vatText : "";

			if (totalLine.rounding != null && totalLine.rounding.signum() != 0) {
				add(elements, longVatText, vatText, TotalLine.$.rounding, totalFormElement);
			} else {
				add(elements, longVatText, vatText, totalFormElement);
			}
			break;
		}
		form.line(elements.toArray());
		return form;
	}

	/**
	 * Editable rows get a price input whose action menu can remove the modification; read-only
	 * rows show the amount as money.
	 */
	private FormElement<?> createTotalModificationPriceFormElement(boolean editable, BigDecimal key) {
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			actionGroup.add(new RemoveTotalModificationAction());
			return new PositionFormFactory.PriceFormElement(key, actionGroup);
		} else {
			return LisheaneForm.money(key);
		}
	}

	/**
	 * Add actions are offered only while editable and while the document has no total reduction
	 * position yet, so at most one modification can be added through this element. Bills get only
	 * the total amount action.
	 */
	private Object createTotalFormElement(boolean editable, BigDecimal key) {
		Object totalElement;
		if (editable && document.getTotalReductionPosition() == null) {
			ActionGroup actionGroup = new ActionGroup("");
			if (!bill) {
				actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionPercent));
				actionGroup.add(new AddTotalModificationAction(PositionType.totalReductionAmount));
			}
			actionGroup.add(new AddTotalModificationAction(PositionType.totalAmount));

			totalElement = new PositionFormFactory.PriceFormElement(key, actionGroup);
		} else {
			totalElement = editable ? LisheaneForm.moneyRight(key) : LisheaneForm.money(key);
		}
		return totalElement;
	}

	/**
	 * Removes the last entry of document.positions. AddTotalModificationAction appends its
	 * position at the end, so this is the entry that action added.
	 */
	private class RemoveTotalModificationAction extends Action {

		@Override
		public void run() {
			document.positions.remove(document.positions.size() - 1);
			documentForm.updateReductions();
			documentForm.updateTotals();
		}

	}

	private class AddTotalModificationAction extends Action {
		private final BusinessPosition.PositionType type;

		/**
		 * Null and non-modification types are rejected here, so getResourceName and run only see
		 * the three modification types.
		 */
		public AddTotalModificationAction(BusinessPosition.PositionType type) {
			this.type = Objects.requireNonNull(type);
			if (!type.isTotalModification())
				throw new IllegalArgumentException(type.toString());
		}

		/**
		 * Picks the resource name for the action's label per modification type.
		 */
		protected String getResourceName() {
			return switch(type) {
			case totalReductionAmount -> "AddTotalReductionAmountAction";
			case totalReductionPercent -> "AddTotalReductionPercentAction";
			case totalAmount -> "AddTotalAmountAction";
			default -> throw new IllegalArgumentException("Unexpected value: " + type);
			};
		}

		@Override
		public void run() {
			// The new position has the same concrete class as the position given to the factory;
			// the cast to P is unchecked.
			P newPosition = (P) CloneHelper.newInstance(position.getClass());
			newPosition.pos = -1;
			newPosition.type = type;
			newPosition.setDocument(document);
			if (type == PositionType.totalReductionAmount) {
				newPosition.price = BigDecimal.ZERO;
			} else if (type == PositionType.totalAmount) {
				// A total amount starts at the current sum of the position values, so adding it
				// leaves the total unchanged until the price is edited.
				newPosition.price = document.sumPositionValues();
			} else if (type == PositionType.totalReductionPercent) {
				newPosition.reduction = BigDecimal.ZERO;
			}

			// Sets the default label for the new row per type.
			newPosition.text = switch (newPosition.type) {
			case totalReductionAmount -> "Rabatt";
			case totalReductionPercent -> "Rabatt %";
			case totalAmount -> "Aktionspreis";
			default -> throw new IllegalArgumentException("Unexpected value: " + newPosition.type);
			};

			// Appended last, which is where RemoveTotalModificationAction takes it from.
			// Reductions are updated before totals.
			document.positions.add(newPosition);

			documentForm.updateReductions();
			documentForm.updateTotals();
		}
	}

}

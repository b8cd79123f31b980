/*
 * Shows the bill's purchases as an outer table, each row holding a nested table of purchase
 * positions. The row factory builds that nested table. Its footer action changes the list and then
 * calls back into this element to store it and refresh. Element and factory reference each other,
 * and the action reads the current list through that reference. Inside a position row, form
 * dependencies keep number, text and unit price in step with article, quantity and value.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import lish.frontend.document.ArticleFormElement;
import lish.frontend.util.FormElementList;
import lish.model.document.BusinessPosition;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.TableFormElement;

/**
 * The articles of a bill, kept as positions of its purchase. Positions with an intake quantity are
 * booked into the stock of the bill when it is saved.
 */
public class BillPurchaseFormElement extends TableFormElement<Bill.BillPurchase> {

	private final int height;

	public BillPurchaseFormElement(List<Bill.BillPurchase> key, int height, BillCreator billCreator) {
		this(key, height, new BillPurchaseFormFactory(billCreator));
	}

	/**
	 * The public constructor creates the factory so this one can hand it the element; the back
	 * reference is set only after super, as this is not usable earlier.
	 */
	private BillPurchaseFormElement(List<Bill.BillPurchase> key, int height, BillPurchaseFormFactory formFactory) {
		super(key, formFactory, true);
		this.height = height;
		formFactory.formElement = this;
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(height, FormElementConstraint.MAX);
	}

	private void update(List<Bill.BillPurchase> purchases) {
		// The footer action changed the list in place, so the cached row forms are dropped before
		// the value is set and the change fired.
		clearFormCache();
		setValueAndFireChange(purchases);
	}

	private static class BillPurchaseFormFactory implements TableFormElement.TableRowFormFactory<Bill.BillPurchase> {
		private final BillCreator billCreator;
		private BillPurchaseFormElement formElement;

		public BillPurchaseFormFactory(BillCreator billCreator) {
			this.billCreator = billCreator;
		}

		@Override
		public Form<Bill.BillPurchase> create(Bill.BillPurchase billPurchase, int row, boolean editable) {
			Form<Bill.BillPurchase> form = new Form<>(editable, 1);
			form.setIgnoreCaption(true);
			form.line(new TableFormElement<>(Bill.BillPurchase.$.purchase.positions, new PositionFormFactory(), editable));
			return form;
		}

		@Override
		public Frontend.IComponent createFooter() {
			return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddPositionAction()), 4, Form.DEFAULT_COLUMN_WIDTH);
		}

		/**
		 * The first position also creates the purchase that holds the positions.
		 */
		private class AddPositionAction extends Action {

			@Override
			public void run() {
				List<Bill.BillPurchase> purchases = formElement.getValue();
				// With no purchase yet, one is created, flagged imported when the bill comes from
				// an import, and started with its first position.
				if (purchases.isEmpty()) {
					Bill.BillPurchase billPurchase = new Bill.BillPurchase();
					billPurchase.imported = billCreator instanceof BillImportCreator;
					billPurchase.createFirstPurchasePosition();
					purchases.add(billPurchase);
				} else {
					// Further positions always go to the first purchase; pos continues the count,
					// so with two positions the new one gets 3.
					Purchase purchase = purchases.get(0).purchase;
					PurchasePosition position = new PurchasePosition();
					position.type = BusinessPosition.PositionType.article;
					position.purchase = purchase;
					position.pos = purchase.positions.size() + 1;
					purchase.positions.add(position);
				}
				formElement.update(purchases);
			}
		}
	}

	private static class PositionFormFactory implements TableFormElement.TableRowFormFactory<PurchasePosition> {

		@Override
		public Form<PurchasePosition> create(PurchasePosition position, int row, boolean editable) {
			Form<PurchasePosition> form = new Form<>(editable, 12);
			// Only the first row shows captions, so they read as the column headers.
			form.setIgnoreCaption(row > 0);
			FormElementList line = new FormElementList();
			line.add(new ArticleFormElement<>(PurchasePosition.$.article), 3);
			line.add(PurchasePosition.$.text, 5);
			line.add(PurchasePosition.$.qty, PurchasePosition.$.qtyIntake);
			line.add(PurchasePosition.$.value, 2);
			form.line(line.toArray());
			// the purchase holds the positions as entered, with the article's number and name and
			// the unit price of the value
			form.addDependency(PurchasePosition.$.article, (article, p) -> article != null ? article.number : null, PurchasePosition.$.number);
			// Choosing an article overwrites the text with its name; clearing it keeps the text
			// already typed, while the number becomes null.
			form.addDependency(PurchasePosition.$.article, (article, p) -> article != null ? article.name : p.text, PurchasePosition.$.text);
			form.addDependency(PurchasePosition.$.qty, (qty, p) -> price(p.value, qty), PurchasePosition.$.price);
			form.addDependency(PurchasePosition.$.value, (value, p) -> price(value, p.qty), PurchasePosition.$.price);
			return form;
		}

		private static BigDecimal price(BigDecimal value, BigDecimal qty) {
			// Unit price of the position value, two decimals half up: value 10.00 and quantity 3
			// give 3.33; a missing value or quantity, or quantity zero, gives null instead of a
			// division by zero.
			return value != null && qty != null && qty.signum() != 0 ? value.divide(qty, 2, RoundingMode.HALF_UP) : null;
		}
	}
}

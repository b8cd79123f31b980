/*
 * Shows one intake, given with the list of all intake views, in a form that is not editable. The
 * positions group is a table whose row factory treats consecutive positions with the same purchase
 * position as one group. The first row of a group shows position text, article link, name, charge,
 * purchase unit and summed quantity. Later rows show a charge line only when their charge is a
 * real charge. Any row whose charge uses serial numbers gets an extra serial-number line.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.model.document.DocumentView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;

public class IntakePage extends DocumentPage<Intake, IntakePosition> {

	public IntakePage(Intake intake, List<DocumentView> allIntakes) {
		super(intake, allIntakes);
	}
	
	@Override
	protected Form<Intake> createForm() {
		// Passing false makes the form and its positions table read-only.
		return new IntakeForm(false);
	}
	
	private class IntakeForm extends DocumentForm<Intake, IntakePosition> {
		public IntakeForm(boolean editable) {
			super(Intake.$, editable);
		}

		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory gets the shown intake and the position key object, so its rows can
			// address position fields through that key.
			IntakePositionFormFactory positionFormFactory = new IntakePositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<IntakePosition>($.positions, positionFormFactory, editable));
		}
	}
	
	private class IntakePositionFormFactory implements TableFormElement.TableRowFormFactory<IntakePosition> {
		/**
		 * Key object used to name position properties such as the article number and position
		 * text.
		 */
		private final IntakePosition $;
		private final Intake intake;

		public IntakePositionFormFactory(Intake intake, IntakePosition keyObject) {
			this.$ = keyObject;
			this.intake = intake;
		}
		
		@Override
		public Form<IntakePosition> create(IntakePosition rowPosition, int row, boolean editable) {
			Form<IntakePosition> form = new Form<>(editable, 9, 50);
			// Only the first row shows column captions, so the table carries a single header.
			form.setIgnoreCaption(row > 0);
			// A row continues the previous row's group when both point to the same purchase
			// position by id. For example, rows 0 and 1 with one purchase position make row 1 an
			// additional line.
			boolean additionalLine = row > 0 && EqualsHelper.equalsById(rowPosition.purchasePosition, document.positions.get(row-1).purchasePosition);
			if (!additionalLine) {
				Object numberFormElement = ReadOnlyPositionFormFactory.createArticleLink(
			            rowPosition, intake.positions, rowPosition.purchasePosition.article, $.purchasePosition.article.number, row, true);
				Object textFormElement = new TextFormElement(IntakePosition.$.purchasePosition.article.name, 1);
				Object purchaseQtyUnitFormElement = IntakePosition.$.getPurchaseQtyUnit();
				Object chargeFormElement = IntakePosition.$.articleCharge;
				// Passing the name element four times lets it span four of the nine columns: text,
				// number, name times four, charge, unit and quantity sum.
				form.line($.purchasePosition.getPositionText(), numberFormElement, textFormElement, textFormElement, textFormElement, textFormElement, chargeFormElement, purchaseQtyUnitFormElement, IntakePosition.$.getQtySum());
			} else if (rowPosition.articleCharge != null && rowPosition.articleCharge.isCharge()) {
				// Follow-up rows of a group fill only the charge and quantity-sum columns, with
				// blanks keeping the nine-column layout.
				form.line("", "", "", "", "", "", IntakePosition.$.articleCharge, "", IntakePosition.$.getQtySum());
			}
			
			if (rowPosition.articleCharge != null && rowPosition.articleCharge.isSerialNumber()) {
				// The serial-number line shows captions unless the row continues a group.
				form.setIgnoreCaption(additionalLine);
				TextFormElement serialNumbersFormElement = new TextFormElement(IntakePosition.$.articleCharge.serialNumber);
				form.line("", "", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			}
			return form;
		}

	}
}

/*
 * Builds the editable form for one row of a bill's total positions table. Each row gets an account
 * choice and three amount fields that are linked by dependencies. The row that is last in
 * bill.totalPositions also gets a line with action buttons and, when there are several rows, a
 * total. That total element is kept in a field so that updateTotal can later push a new sum into
 * it.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ActionFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class BillTotalPositionFormFactory implements TableFormElement.TableRowFormFactory<BillTotalPosition> {
	
	private final List<Action> actions;
	protected final Runnable positionsChangeListener;
	
	private MoneyFormElement totalFormElement;

	/**
	 * The position and isDirect arguments are not kept; only the actions and the listener are
	 * stored.
	 */
	public BillTotalPositionFormFactory(Runnable positionsChangeListener, BillPosition position, boolean isDirect, List<Action> actions) {
		this.actions = actions;
		this.positionsChangeListener = positionsChangeListener;
	}

	@Override
	public Form<BillTotalPosition> create(BillTotalPosition rowPosition, int row, boolean editable) {
		// Only editable rows are built here, so a call with false fails at once and points to the
		// read-only factory.
		if (!editable) {
			throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName() + " verwendet werden");
		}

		Form<BillTotalPosition> form = new LisheaneForm<>(editable, 24, 18);
		Bill bill = rowPosition.bill;
		
		// Column captions are shown on the first row only, so stacked rows read as one table.
		form.setIgnoreCaption(row > 0);
		FormElement<?> accountFormElement = new ComboBoxFormElement<Account>(BillTotalPosition.$.account, Account.get().expense(), ComboBoxFormElement.NO_NULL_STRING);

		// The widths 6 + 12 + 2 + 2 + 2 add up to 24, the same total the footer line uses.
		FormElementList formElements = new FormElementList();
		formElements.add(accountFormElement, 6);
		formElements.add("", 12);
		formElements.add(BillTotalPosition.$.valueExclVat, 2);
		formElements.add(BillTotalPosition.$.vatPercent, 2);
		formElements.add(BillTotalPosition.$.valueInclVat, 2);
		form.line(formElements.toArray());
		
		// Entering a gross amount while no VAT percent is set copies it into the net amount,
		// because without VAT both are equal; otherwise the net amount is left as it was.
		form.addDependency(BillTotalPosition.$.valueInclVat, (value, position) ->
        		InvalidValues.isValid(value) && EmptyObjects.isEmpty(position.vatPercent) ? value : position.valueExclVat,
				BillTotalPosition.$.valueExclVat);
		
		// Any gross entry also replaces a missing VAT percent with zero, so later calculations
		// never meet null.
		form.addDependency(BillTotalPosition.$.valueInclVat, (value, position) -> {
			if (position.vatPercent == null) {
			    return BigDecimal.ZERO;
			} else {
				return position.vatPercent;
			}
		}, BillTotalPosition.$.vatPercent);
		
		int totalRowsCount = bill.totalPositions.size(); 
		// The footer goes under the last row only. actions must hold at least one entry, and a
		// second one whenever there are two or more rows.
		if (row == totalRowsCount - 1) {
			boolean moreThanOne = totalRowsCount > 1;
			form.setIgnoreCaption(true);
            FormElementList totalFormElements = new FormElementList();
            
			totalFormElements.add(new ActionFormElement(actions.get(0)), 2);
			totalFormElements.add(moreThanOne ? new ActionFormElement(actions.get(1)) : "", 2);
			// With two actions the gap is 20 - 4 = 16, which gives 2 + 2 + 16 + 2 + 2 = 24
			// columns.
			totalFormElements.add("", 20 - 2 * actions.size());
            
			if (moreThanOne) {
				totalFormElements.add("Total", 2);
				totalFormElement = LisheaneForm.moneyRight(BillTotalPosition.$.bill.value);
				totalFormElements.add(totalFormElement, 2);
			} else {
				// create runs once per row, so the last row's call decides this field; with a
				// single row it is cleared and updateTotal then does nothing.
				totalFormElement = null;
				totalFormElements.add("", 4);
			}

			form.line(totalFormElements.toArray());
		}
		return form;
	}
	
	/**
	 * Writes the sum into the footer total; before the last row is built, or when there is only
	 * one row, the call has no effect.
	 */
	public void updateTotal(BigDecimal total) {
		if (totalFormElement != null) {
			totalFormElement.setValue(total);
		}
	}
}

/*
 * Builds the form for editing a bill, with a layout that depends on how the bill was created: from
 * a purchase, by import, or otherwise. The base group holds the person, status, dates, address,
 * target stock and note. Positions are edited as a purchase list, with an image preview beside it
 * for imports, and purchase-based bills get no positions group at all. Totals are a table of total
 * positions; each change recomputes the bill value through a dependency. The add and delete
 * actions change the document's list, then push it back into that table, so buildTotals must have
 * run before either action is used.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.backend.sync.ExpenseImport;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.BillTotalPosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class BillForm extends BusinessDocumentForm<Bill, BillPosition> {

	/**
	 * Copied from the creator in the constructor and fixed from then on; it decides which person,
	 * stock and positions elements are built.
	 */
	private final BillCreator.BillCreatorType billCreatorType;
	private final BillCreator billCreator;
	private TableFormElement<BillTotalPosition> totalPositionsFormElement;

	public BillForm(BillCreator billCreator) {
		super(Bill.$, true);
		this.billCreator = Objects.requireNonNull(billCreator);
		this.billCreatorType = billCreator.billCreatorType;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList elements = new FormElementList();
		// Purchase-based bills show the person as read-only text. Otherwise a picker is shown, and
		// choosing a person copies its email into the bill's email field, or null when the person
		// is cleared.
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> personChanged((PersonView) person));
			elements.add(personFormElement, 3);		
			elements.add(personActions);
			addDependency($.getPerson(), (PersonView person, Bill bill) -> person != null ? person.getEmail() : null, $.email);
		} else {
			elements.add(new TextFormElement($.getPerson()), 4);
		}

		ComboBoxFormElement<DocumentStatus> status = new ComboBoxFormElement<>($.getDocumentStatus(), List.of(DocumentStatus.open, DocumentStatus.paid), ComboBoxFormElement.NO_NULL_STRING);
		// The leading empty strings fill cells, so due date, date and status sit at the end of the
		// line.
		elements.add("", "", "", "", "", $.dueDate, $.date, status);
		line(elements.toArray());

		elements = new FormElementList();
		addressFormElement = new DocumentAddressFormElement($.address);
		Object stockFormElement = "";
		if (billCreatorType != BillCreator.BillCreatorType.basedOnPurchase) {
			List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
			// With exactly one active stock the combo box offers no empty entry; with two or more,
			// an empty entry is offered.
			stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
		}
		elements.add(addressFormElement, 4);
		elements.add(stockFormElement, 2);
		elements.add("", 2);

		StringFormElement noteFormElement = new StringFormElement($.note, 3) {
			@Override
			public FormElementConstraint getConstraint() {
				return new FormElementConstraint(4, 5);
			}
		};
		elements.add(noteFormElement, 4);

		line(elements.toArray());
	}

	@Override
	protected void init(Person person) {
		// For imported bills the inherited initialisation is skipped. The person is filled only
		// from the supplier of the import extract, and is left as it is when there is no extract
		// or no supplier.
		if (billCreator instanceof BillImportCreator importCreator) {
			if (importCreator.expenseImportExtract != null) {
				ExpenseImport.ExpenseImportExtractSupplier supplier = importCreator.expenseImportExtract.supplier;
				if (supplier != null) {
					// fill the person from the supplier of the imported expense
					supplier.mapTo(person);
				}
			}
		} else {
			super.init(person);
		}
	}

	@Override
	protected void buildGroupSubject() {
		// Not used
	}

	@Override
	protected void buildGroupPositionOptions() {
		// Not used
	}

	@Override
	protected void buildGroupPositions() {
		if (billCreatorType == BillCreator.BillCreatorType.basedOnPurchase) {
			return;
		}

		group("positions");
		if (editable) {
			BillPurchaseFormElement purchases = new BillPurchaseFormElement($.purchases, 15, billCreator);
			if (billCreatorType == BillCreator.BillCreatorType.imprt) {
				ImageFormElement preview = new ImageFormElement($.preview, false, 15);
				line(preview, purchases, purchases, purchases);
			} else {
				line(purchases);
			}
		} else {
			// In read-only mode the inherited positions layout is used instead of the purchase
			// list.
			super.buildGroupPositions();
		}
	}

	@Override
	protected void buildTotals() {
		group("totals");

		BillTotalPositionFormFactory totalPositionsFormFactory = new BillTotalPositionFormFactory(
				this::updatePositions, $.getPositionKeys(), true, 
				List.of(new AddTotalPositionAction(), new DeleteTotalPositionAction()));
		line(totalPositionsFormElement = new TableFormElement<>($.totalPositions, totalPositionsFormFactory, totalLinesEditable()));
		
		// Any change to the total positions recalculates the bill. The total including VAT is
		// written to the bill's value and also shown by the factory.
		addDependency($.totalPositions, (positions, bill) -> {
			BigDecimal total = bill.calcValues().valueInclVat();
			totalPositionsFormFactory.updateTotal(total);
			return total;
		}, $.value);
		
		// The account is required and is chosen from the list returned by Account.get().liquide().
		Object account = Form.notEmpty(new ComboBoxFormElement<>($.account, Account.get().liquide(), ""));
		line("", "", account);
	}

	
	public Bill getBill() {
		return document;
	}
	
	@Override
	protected TableFormElement<BusinessDocument.TotalLine> createTotalLine(List<BusinessDocument.TotalLine> key) {
		// Returns null because this form shows total positions in its own table instead of total
		// lines.
		return null;
	}
	
	@Override
	protected boolean totalLinesEditable() {
		return true;
	}
	
	/**
	 * Clearing the form cache makes the table rebuild its rows from the changed list. The table
	 * field is set only in buildTotals.
	 */
	protected void updateTotalPositions() {
		totalPositionsFormElement.clearFormCache();
		totalPositionsFormElement.setValueAndFireChange(document.totalPositions);
	}
	
	protected class AddTotalPositionAction extends Action {
		
		@Override
		public void run() {
			BillTotalPosition newPosition = new BillTotalPosition();
			// The back-reference to the bill is set before the position joins the list.
			newPosition.bill = document;
			document.totalPositions.add(newPosition);
			
			updateTotalPositions();
		}
	}
	
	protected class DeleteTotalPositionAction extends Action {
		
		@Override
		public void run() {
			// Delete always removes the last position and does nothing on an empty list; with
			// three positions, index 2 is removed.
			if (document.totalPositions.isEmpty()) {
				return;
			}
			document.totalPositions.remove(document.totalPositions.size() - 1);
			updateTotalPositions();
		}
	}
}

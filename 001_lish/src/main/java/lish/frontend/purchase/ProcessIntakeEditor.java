/*
 * Books the receipt of goods for an intake that is open, avi or processing. createObject clones
 * the selected intake and marks it closed. For each article with charges it prepares a charge, and
 * where serial numbers are kept in stock it prepares an empty serial-number list. It also
 * preselects the stock when exactly one active one exists. The form shows purchase data read-only,
 * a stock choice, a positions table in which charge lines can be split, and a closing action.
 * validate links the closing action to whether every line received its full ordered quantity. save
 * then runs ProcessIntakeTransaction for close, or CreatePartIntakeTransaction for closeAsPart.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.UpdatePurchaseIntakeStatusTransaction;
import lish.backend.stock.ProcessIntakeTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentForm;
import lish.frontend.document.PositionFormElement;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.sale.Delivery;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class ProcessIntakeEditor extends AbstractDocumentEditor<Intake, IntakePosition> {

	// visible for ProcessIntakeEditor subclasses
	protected boolean intakeHasCharges = false;

	/**
	 * Assigned while the positions group is built. updatePositions uses it, so the add and delete
	 * actions rely on the form having been built.
	 */
	private TableFormElement<IntakePosition> positionsFormElement;
	/**
	 * Filled on first use by getIntakeStocks and reused afterwards.
	 */
	private List<Stock.StockRef> intakeStocks;
	
	@Override
	public String getTitle() {
		String title = Resources.getString("ProcessIntakeEditor.title");
        return MessageFormat.format(title, getObject().number);
	}
	
	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only the status decides; the document class is not checked.
		return status == DocumentStatus.open || status == DocumentStatus.avi || status == DocumentStatus.processing;
	}
	
	@Override
	protected Intake createObject() {
		// The editor works on a clone, so the selected document is not changed before save.
		Intake intake = (Intake) CloneHelper.clone(getSelectedDocument());
		intake.status = Intake.IntakeStatus.closed;
		for (IntakePosition position : intake.positions) {
			var positionArticle = position.purchasePosition.article;
			if (positionArticle != null) {
				// Each article with charges gets a new charge bound to its unpacked article, which
				// also switches the whole intake to the layout with a charge column.
				if (positionArticle.articleBase.hasCharges()) {
					position.articleCharge = new ArticleCharge();
					position.articleCharge.article = positionArticle.getUnpackedArticle();
					intakeHasCharges = true;
				}
				// A serial-number list is prepared only when the article is stockable and keeps
				// serial numbers in stock.
				if (positionArticle.getArticle().articleBase.stockable() &&
						positionArticle.articleBase.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock) {
					position.serialNumbers = new ArrayList<>();
				}
			}
		}
		List<Stock.StockRef> stocks = getIntakeStocks();
		// With exactly one active stock it is preselected. With none or several, the user must
		// choose, and validate reports an empty stock.
		if (stocks.size() == 1) {
			intake.toStock = stocks.get(0);
		}
		return intake;
	}
	
	@Override
	protected Form<Intake> createForm() {
		return new ProcessIntakeForm();
	}

	private class ProcessIntakeForm extends DocumentForm<Intake, IntakePosition> {
		public ProcessIntakeForm() {
			super(Intake.$, true);
		}
		
		@Override
		public void buildGroupBaseEditable() {
			FormElementList b = new FormElementList();
			// The widths 4, 2 and 2 place supplier, reference and a blank cell before the
			// department column.
			b.add(Form.readonly($.purchase.supplier), 4);
			b.add(Form.readonly($.purchase.yourReference), 2);
			b.add("", 2);
			// The department is shown only for users with more than one department. Otherwise a
			// blank cell keeps the following columns in place.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				b.add(Form.readonly($.department));
			} else {
				b.add("");
			}
			b.add("");
			b.add(Form.readonly($.purchase.date));
			b.add($.date);
			line(b.toArray());

			b = new FormElementList();
			List<Stock.StockRef> stocks = getIntakeStocks();
			// With a single stock the combo box offers no empty entry, which matches the
			// preselection in createObject. With several stocks an empty entry is listed.
			ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
			b.add(stockFormElement, "", $.note);
			line(b.toArray());
		}
		
		@Override
		protected void buildGroupSubject() {
			// no subject for an intake
		}
		
		@Override
		protected void buildGroupPositions() {
			super.buildGroupPositions();
			// The table is kept in a field so the add and delete actions can refresh it through
			// updatePositions.
			positionsFormElement = new TableFormElement<>($.positions, new IntakePositionFormFactory(), true);
			line(positionsFormElement);
		}
		
		@Override
		protected void buildTotals() {
			group("closing");
			// Wrapped with notEmpty so the closing action is shown as required.
			line("", "", Form.notEmpty(createClosingActionFormElement())); 
		}		
	}

	private List<Stock.StockRef> getIntakeStocks() {
		if (intakeStocks == null) {
			// Active stocks of type stock or intake, queried once per editor and shared by
			// createObject and the form.
			intakeStocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		}
		return intakeStocks;
	}
	
	protected Object createClosingActionFormElement() {
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		// stayOpen is removed, so processing always ends with close or closeAsPart.
		closingActions.remove(Delivery.ClosingAction.stayOpen);
		return new ComboBoxFormElement<Delivery.ClosingAction>(Intake.$.closingAction, closingActions);
	}

	
	@Override
	protected void validate(Intake intake, List<ValidationMessage> validationMessages) {
		super.validate(intake, validationMessages);
		Validation.validateNotEmpty(intake, validationMessages, Intake.$.toStock);
		// A line is complete when its received qty and its ordered qty are both valid and compare
		// equal, so 5 and 5.00 match. For example, ordered 10 and received 10 on every line makes
		// allComplete true.
		boolean allComplete = intake.positions.stream().allMatch(p -> InvalidValues.isValid(p.qty)	&& InvalidValues.isValid(p.purchasePosition.qty) && p.purchasePosition.qty.compareTo(p.qty) == 0);
		if (allComplete) {
			// When everything has arrived, only close is accepted; closeAsPart or an empty choice
			// is reported as invalid.
			if (intake.closingAction != Delivery.ClosingAction.close) {
				validationMessages.add(Validation.createInvalidValidationMessage(Intake.$.closingAction));
			}
		} else {
			// When something is still missing, either closing action is allowed, but one must be
			// chosen.
			if (intake.closingAction == null) {
				validationMessages.add(Validation.createEmptyValidationMessage(Intake.$.closingAction));
			}
		}
	}
	
	@Override
	protected Intake save(Intake intake) {
		// The post-processed intake replaces the edited one, and its closing action picks the
		// transaction.
		intake = intake.postProcess();
		if (intake.closingAction == Delivery.ClosingAction.close) {
			return Backend.execute(new ProcessIntakeTransaction(intake));
		} else if (intake.closingAction == Delivery.ClosingAction.closeAsPart) {
			return Backend.execute(new CreatePartIntakeTransaction(intake));
		} else {
			// validate reports an empty closing action in both of its branches; this exception
			// covers any value other than close and closeAsPart.
			throw new IllegalArgumentException("" + intake.closingAction);
		}
	}
	
	protected void updatePositions(List<IntakePosition> positions) {
		// Clearing the cache makes every row be rebuilt, so first, last and one-of-many are
		// recomputed after a line is inserted or removed.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}
	
	protected class IntakePositionFormFactory implements TableFormElement.TableRowFormFactory<IntakePosition> {

		@Override
		public Form<IntakePosition> create(IntakePosition rowPosition, int row, boolean editable) {
			// A position that is alone for its purchase position is both first and last. Any line
			// of a group with several lines is one of many.
			boolean first = getObject().isFirstPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, d -> d.purchasePosition);
			boolean oneOfMany = !first || !last;
			Form<IntakePosition> form = new Form<>(editable, 9, 11);
			form.setIgnoreCaption(row > 0);
			FormElementList list = new FormElementList();
			
			Object textFormElement = "";
			
			// Whether this row's own article has charges, as opposed to intakeHasCharges, which
			// covers the whole intake.
			boolean hasCharges = rowPosition.purchasePosition.article != null && rowPosition.purchasePosition.article.articleBase.hasCharges();

			if (editable) {
				ActionGroup actionGroup = new ActionGroup("");
				// Only lines with charges can be split. Delete is offered only when the group has
				// more than one line, so the last line of a purchase position always remains.
				if (hasCharges) {
					if (oneOfMany) {
						actionGroup.add(new DeletePositionAction(rowPosition));
					}
					actionGroup.add(new AddIntakeLineAction(rowPosition));
					list.add(new PositionFormElement(IntakePosition.$.purchasePosition, first, actionGroup));
				} else {
					// In editable mode, a line without charges shows its position text in a
					// disabled field and gets no actions.
					StringFormElement formElement = new StringFormElement(IntakePosition.$.purchasePosition.getPositionText(), 1);
					formElement.setEnabled(false);
					list.add(formElement);
				}
			} else {
				list.add(IntakePosition.$.purchasePosition.getPositionText());
			}
			
			// Only the first line of a group shows the purchase number and text; later lines leave
			// a blank cell.
			if (first) {
				list.add(new TextFormElement(IntakePosition.$.purchasePosition.number, 1));
				textFormElement = new TextFormElement(IntakePosition.$.purchasePosition.text, 1);
			} else {
				list.add("", 1);
			}
			// Counting position 1, number 1, text, unit 1, an optional charge 1 and qty 1, the row
			// fills 9 columns. The text spans 4 columns when a charge column exists and 5 when it
			// does not.
			list.add(textFormElement, intakeHasCharges ? 4 : 5);

			list.add(first ? IntakePosition.$.getPurchaseQtyUnit() : "");
			if (intakeHasCharges) {
				if (hasCharges) {
					list.add(IntakePosition.$.articleCharge.charge);
				} else {
					// A line without charges in an intake with charges gets a read-only charge
					// cell, so the columns stay aligned.
					list.add(new TextFormElement(IntakePosition.$.articleCharge.charge));
				}
			}
			list.add(IntakePosition.$.qty);
			
			form.line(list.toArray());
			
			addSerialNumberFormElement(form, rowPosition);
			
			return form;
		}
		
		public class DeletePositionAction extends Action {
			private final IntakePosition position;

			public DeletePositionAction(IntakePosition position) {
	            this.position = position;
            }

			@Override
			public void run() {
				List<IntakePosition> positions = ProcessIntakeEditor.this.getObject().positions;
				// The line is removed from the edited intake's list itself, then the table is
				// redrawn from that list.
				positions.remove(position);
				updatePositions(positions);
			}
		}
		
		protected class AddIntakeLineAction extends Action {
			private final IntakePosition sourcePosition;

			public AddIntakeLineAction(IntakePosition sourcePosition) {
		        this.sourcePosition = Objects.requireNonNull(sourcePosition);
	        }

			@Override
			public void run() {
				List<IntakePosition> positions = ProcessIntakeEditor.this.getObject().positions;

				IntakePosition intakePosition = new IntakePosition();
				intakePosition.intake = sourcePosition.intake;
				intakePosition.purchasePosition = sourcePosition.purchasePosition;
				intakePosition.text = sourcePosition.text;
				// The new line starts at the ordered quantity, which the loop below then reduces.
				intakePosition.qty = sourcePosition.purchasePosition.qty;
				intakePosition.articleCharge = new ArticleCharge();
				intakePosition.articleCharge.article = intakePosition.purchasePosition.article.getUnpackedArticle();

				for (int i = positions.indexOf(sourcePosition); i >= 0; i--) {
					if (positions.get(i).purchasePosition != sourcePosition.purchasePosition) {
						break;
					}
					intakePosition.qty = Calculation.subtract(intakePosition.qty, positions.get(i).qty);
				}
				// Inserted directly after the source, so it stays inside that line's group.
				positions.add(positions.indexOf(sourcePosition) + 1, intakePosition);
				updatePositions(positions);
			}
		}
	}
	
	protected void addSerialNumberFormElement(Form<IntakePosition> form, IntakePosition rowPosition) {
		// Any serial-number handling other than none adds the line, with a guard against a missing
		// purchase position or article.
		if ((rowPosition.purchasePosition != null && rowPosition.purchasePosition.article != null) && rowPosition.purchasePosition.article.articleBase.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
			// The serial-number line always shows its captions, even in rows after the first.
			form.setIgnoreCaption(false);
			ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(rowPosition, IntakePosition.$.serialNumbers);
			form.line("", "", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			// The list is sized from the current qty when the row is built, and the dependency
			// recomputes it whenever qty changes.
			rowPosition.serialNumbers = rowPosition.updateSerialNumberList(rowPosition.qty);
			form.addDependency(IntakePosition.$.qty, (qty, position) -> position.updateSerialNumberList(qty), IntakePosition.$.serialNumbers);
		}
	}
    
    public record CreatePartIntakeTransaction(Intake intake) implements Transaction<Intake> {
		private static final long serialVersionUID = 1L;

		@Override
		public Intake execute() {
			// create a new partIntake object from the processed intake, this invents a new id, 
			// therefore we need to update the original intake positions with the new quantities
			Intake partIntake = CloneHelper.clone(intake);
			// Clearing the id makes the save insert a new intake, and the intake numbering
			// supplies its own number.
			partIntake.id = null;
			partIntake.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.intake), true);
			partIntake.partIntake = true;
			partIntake.status = Intake.IntakeStatus.closed;
			// changes to intake position will go into db when saving partIntake
			partIntake.positions.removeIf(p -> p.qty.signum() == 0);
			
			IntakePosition originalPosition = null;
			for (IntakePosition intakePosition : partIntake.positions) {
				// Lines that carry an id are read from the store, so the subtraction works on the
				// stored quantity.
				if (intakePosition.id != null) {
					originalPosition = read(IntakePosition.class, intakePosition.id);
				} else {
					// Lines added in the editor have no id and reduce the original line of the same
					// group, which is read by its purchase position as it is left out when it
					// received nothing.
					originalPosition = find(IntakePosition.class, By.field(IntakePosition.$.intake, intake).and(By.field(IntakePosition.$.purchasePosition, intakePosition.purchasePosition))).get(0);
				}
				// The original line keeps the remainder; for example, 10 stored and 4 received
				// leaves 6 on it.
				originalPosition.qty = originalPosition.qty.subtract(intakePosition.qty);
				repository().update(originalPosition);
				// Clearing the id lets the line be saved as a new position of the part intake
				// instead of overwriting the original.
				intakePosition.id = null;
			}
			
			partIntake = new SaveDocumentTransaction<>(partIntake).execute();
			
			for (IntakePosition intakePosition : partIntake.positions) {
				// Stock transactions into toStock are created only for lines whose article is
				// stockable.
				if (intakePosition.getArticle() != null && intakePosition.getArticle().articleBase.stockable()) {
					intakePosition.createStockTrxTransaction(partIntake.toStock).execute();
				}
			}
			
			// The purchase's intake status is recomputed and stored on the original intake, while
			// the part intake is what the transaction returns.
			intake.purchase = new UpdatePurchaseIntakeStatusTransaction(intake.purchase).execute();
	
			return partIntake;
		}
	}
    
}

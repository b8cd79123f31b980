/*
 * Handles picking of a delivery that is open or already in processing, on top of the processing
 * editor. The form adds a picking stock, which is mandatory and selectable only while the delivery
 * is open, and a picked-quantity column. The source stock is read-only once picking has begun. On
 * save, MultiPickingTransaction begins picking if needed and may first split off a part delivery.
 * It then picks every non-bundle position and ends picking according to the closing action,
 * returning the delivery as it was re-read from the repository.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.stock.BeginPickingTransaction;
import lish.backend.stock.EndPickingTransaction;
import lish.backend.stock.PickingTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.ReplacingTextFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class PickingEditor extends ProcessDeliveryEditor {
	
	public PickingEditor() {
		super();
	}
	
	@Override
	protected List<Action> createAdditionalActions() {
		// Returns an empty list, replacing the parent's SalePositionEditor action.
		return List.of();
	}
	
	@Override
	public boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		return status == DocumentStatus.open || status == DocumentStatus.processing;
	}


	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("PickingEditor.title"), getObject().number);
	}

	@Override
	protected Delivery createObject() {
		Delivery object = super.createObject();
		// Loads the delivery's existing stock transactions into the object before the form is
		// built.
		object.findStockTrxs();
		return object;
	}
	
	@Override
	protected Object createStockFormElement() {
		// The source stock may change only before picking begins.
		if (getObject().status == Delivery.DeliveryStatus.open) {
			return super.createStockFormElement();
		} else {
			return Form.readonly(Delivery.$.fromStock);
		}
	}

	@Override
	protected Object createPickingStockFormElement() {
		if (getObject().status == Delivery.DeliveryStatus.open) {
			return Form.notEmpty(new ComboBoxFormElement<>(Delivery.$.pickingStock, Stock.StockRef.getActives(Stock.StockType.picking)));
		} else {
			return new TextFormElement(Delivery.$.pickingStock);
		}
	}

	@Override
	protected void createFormClosing(Form<Delivery> form) {
		form.group("closing");
		// Unlike the parent, the closing group has no createInvoice field.
		form.line("", "", createClosingActionFormElement());
	}
	
	@Override
	protected String getSelectedQtyFormElementCaption() {
		return "Rüsten";
	}

	@Override
	protected int columnCountDelta() {
		// One extra column for the picked quantity added in populatePositionLineWithQty.
		return 1;
	}
	
	@Override
	protected void populatePositionLineWithQty(FormElementList line, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// Rows with parts pass an empty replacement text and other rows pass null, so the same
		// element serves both kinds of row.
		ReplacingTextFormElement pickedQtyFormElement = new ReplacingTextFormElement(DeliveryPosition.$.pickedQty, (hasParts ? "" : null), "Gerüstet");
		line.add(createQtyFormElement(hasParts), 1).add(pickedQtyFormElement, 1);
	}

	protected Object createClosingActionFormElement() {
		// Returns the bare property so the form builds its default element, instead of the
		// parent's filtered combo box.
		return Delivery.$.closingAction;
	}

	@Override
	public int getWidth() {
		return 1200;
	}
	
	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		// Picking needs a target stock, so saving without one is rejected.
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.pickingStock);
	}

	@Override
	protected Delivery save(Delivery delivery) {
		delivery = delivery.postProcess();
		return Backend.execute(new MultiPickingTransaction(delivery));
	}
	
	@Comment("Mehrere Positionen können gleichzeitig gerüstet werden. Auch kann das Delivery noch in 'open' Status sein, dann wird automatisch eine BeginPickingTransaction aufgerufen")
	public static class MultiPickingTransaction implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;

		private Delivery delivery;
		/**
		 * Taken from the delivery at construction, so the later steps still follow the editor's
		 * choice after the delivery field has been replaced by the part delivery.
		 */
		private final Delivery.ClosingAction closingAction;
		
		public MultiPickingTransaction(Delivery delivery) {
			super();
			this.delivery = delivery;
			this.closingAction = delivery.closingAction;
		}

		@Override
		public Delivery execute() {
			// An open delivery first moves into picking through BeginPickingTransaction, using the
			// stock chosen in the form.
			if (delivery.status == Delivery.DeliveryStatus.open) {
				BeginPickingTransaction beginPickingTransaction = new BeginPickingTransaction();
				beginPickingTransaction.delivery = delivery;
				beginPickingTransaction.pickingStock = delivery.pickingStock;
				beginPickingTransaction.execute();
			}
			
			if (closingAction == Delivery.ClosingAction.closeAsPart) {
				// part delivery wird vor dem rüsten gemacht also alle positionen mit 0 menge werden entfernt --> gerüstet wird delivery
				delivery = new PartDeliveryEditor.CreatePartDeliveryTransaction(delivery, false, false).execute();
			}
			
			for (DeliveryPosition position : delivery.positions){
				// bundle positions themselves are not picked
				if (position.isBundle) {
					continue;
				}
				PickingTransaction pickingTransaction = new PickingTransaction();
				pickingTransaction.deliveryPosition = position;
				pickingTransaction.pickArticle = position.salePosition.article;
				// The whole position quantity is picked from the position's own stock and article
				// charge.
				pickingTransaction.pickQty = position.qty;
				pickingTransaction.fromStock = position.stock;
				pickingTransaction.articleCharge = position.articleCharge;
				pickingTransaction.execute();
			}

			// stayOpen leaves the delivery in picking; close ends picking and closes it, and
			// closeAsPart ends picking without closing.
			if (closingAction != Delivery.ClosingAction.stayOpen) {
				EndPickingTransaction endPickingTransaction = new EndPickingTransaction();
				endPickingTransaction.delivery = delivery;
				endPickingTransaction.closeDelivery = closingAction == Delivery.ClosingAction.close;
				endPickingTransaction.execute();
			}
			
			// Re-reads by id so the result reflects everything the sub-transactions wrote.
			return repository().read(Delivery.class, this.delivery.id);
		}

	}
}

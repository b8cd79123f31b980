/*
 * Cancels a closed delivery by building a copy whose status is already cancelled. For each
 * position it shows the serial numbers from earlier delivery stock transactions and asks for the
 * stock to book back into. The user picks a follow-up action from a list that depends on the
 * sale's other deliveries. DeliveryStornoTransaction saves the cancelled delivery and books every
 * position back into stock. It then either creates a new open copy of the delivery or updates and
 * saves the sale.
 */
package lish.frontend.stock;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryStornoCreator extends AbstractDocumentEditor<Delivery, DeliveryPosition> {
	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only closed documents can be cancelled.
		return status == DocumentStatus.closed;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("DeliveryStornoCreator.title"), getObject().number);
	}

	@Override
	protected Delivery createObject() {
		if (getSelectedDocument() instanceof Delivery d) {
			Delivery delivery = CloneHelper.clone(d);
			// The status is set before the form opens; the transaction asserts it.
			delivery.status = Delivery.DeliveryStatus.cancelled;
			for (DeliveryPosition position : delivery.positions) {
				// Collects the serial numbers of the charges booked by this position's delivery
				// stock transactions. A position without any gets an empty list, and the row form
				// relies on that list not being null.
				List<StockTrx> stockTrxs = Backend.find(StockTrx.class,
						By.field(StockTrx.$.type, StockTrxType.delivery).and(By.field(StockTrx.$.documentPosition, position.id)));
				position.serialNumbers = new ArrayList<>();
				for (StockTrx stockTrx : stockTrxs) {
					if (stockTrx.articleCharge != null && stockTrx.articleCharge.serialNumber != null)
						position.serialNumbers.add(stockTrx.articleCharge.serialNumber);
				}
			}
			delivery.sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale));
			// Other open deliveries are those of the same sale with a different id and status
			// draft or open.
			delivery.otherOpenDeliveries = delivery.sale.deliveries.stream()
					.filter(od -> (!EqualsHelper.equalsById(delivery, od))
							&& (od.status == Delivery.DeliveryStatus.draft || od.status == Delivery.DeliveryStatus.open))
					.toList();
			delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();
			// redoDelivery is the default and is always offered.
			delivery.stornoAction = Delivery.DeliveryStornoAction.redoDelivery;
			return delivery;
		} else {
			throw new IllegalArgumentException("" + getSelectedDocument());
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Delivery delivery = getObject();

		Form<Delivery> form = new Form<>(true, 6, 40);
		form.line(Delivery.$.getPerson(), Delivery.$.getPerson(), Form.readonly(Delivery.$.email),
				Form.readonly(Delivery.$.getPerson().phone), Delivery.$.note, Delivery.$.note);

		// Stock can only be booked back into active stocks of type stock or intake.
		List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
		ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, stocks);
		form.line(Form.notEmpty(stockFormElement), "", "");

		form.group("assignments");
		DeliveryStornoPositionFormFactory formFactory = new DeliveryStornoPositionFormFactory();
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);

		form.group("action");
		ArrayList<Delivery.DeliveryStornoAction> stornoActions = new ArrayList<>();
		stornoActions.add(Delivery.DeliveryStornoAction.redoDelivery);
		// Without another open delivery, closeSale is offered if the sale has more than one
		// delivery, and cancelSale if this is its only one. With another open delivery, reduceSale
		// is offered instead. For example, a sale with two closed deliveries offers redoDelivery
		// and closeSale.
		if (!delivery.hasOtherOpenDeliveries) {
			if (delivery.sale.deliveries.size() > 1) {
				stornoActions.add(Delivery.DeliveryStornoAction.closeSale);
			} else {
				stornoActions.add(Delivery.DeliveryStornoAction.cancelSale);
			}
		} else {
			stornoActions.add(Delivery.DeliveryStornoAction.reduceSale);
		}

		RadioButtonsFormElement<Object> stornoAction = new RadioButtonsFormElement<>(Delivery.$.stornoAction,
				stornoActions.toArray(new Delivery.DeliveryStornoAction[0]));
		LisheaneFrontend.setCssClass(stornoAction.getComponent(), "radioVertical");
		form.line(stornoAction);

		return form;
	}

	protected static class DeliveryStornoPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 9, 33);
			// only the first row shows captions
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();
			// The spans 1 + 6 + 1 and the one-column stock cell add up to the nine columns of the
			// row form.
			list.add(Form.readonly(DeliveryPosition.$.salePosition.getPositionText()), 1)
					.add(Form.readonly(DeliveryPosition.$.salePosition.text), 6);
			list.add(DeliveryPosition.$.getQtyUnit(), 1);
			// Positions without serial numbers get their own stock choice. Otherwise a blank cell
			// follows, plus one indented line per serial number.
			if (rowPosition.serialNumbers.isEmpty()) {
				ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>(DeliveryPosition.$.stock,
						Stock.StockRef.getActives());
				list.add(stockFormElement, 1);
				form.line(list.toArray());
			} else {
				list.add("");
				form.line(list.toArray());

				for (String serialNumber : rowPosition.serialNumbers) {
					list = new FormElementList();
					list.add("", 1).add(serialNumber, 4).add("", 3);
					form.line(list.toArray());
				}
			}
			return form;
		}
	}

	public int getWidth() {
		return 800;
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		// fromStock is required in addition to the standard document checks.
		Validation.validateNotEmpty(delivery, validationMessages, Delivery.$.fromStock);
	}

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.execute(new DeliveryStornoTransaction(delivery));
	}

	public static record DeliveryStornoTransaction(Delivery delivery) implements Transaction<Delivery> {

		@Override
		public Delivery execute() {
			// Only deliveries already marked cancelled are accepted.
			DocumentStatus.assertStatus("Storno-Deliveries", Delivery.DeliveryStatus.cancelled, delivery.status);
			Delivery savedDelivery = new SaveDocumentTransaction<>(delivery).execute();
			for (DeliveryPosition position : savedDelivery.positions) {
				// Quantities must be zero or positive; a negative one ends the transaction with an
				// exception naming the position.
				if (position.qty.signum() < 0) {
					throw new IllegalArgumentException("Bei Storno-Delivery-Positionen müssen die Mengen im positiven Bereich liegen ("
							+ position.qty + " für " + position.name + ")");
				}
				// Books the position back into the stock chosen in the form.
				position.createStornoStockTrxTransaction(delivery.fromStock).execute();

				if (delivery.stornoAction == Delivery.DeliveryStornoAction.reduceSale) {
					// Reduces the sale position by the cancelled quantity, for example 10 − 3
					// leaves 7.
					position.salePosition.qty = Calculation.subtract(position.salePosition.qty, position.qty);
				}
			}
			if (delivery.stornoAction == Delivery.DeliveryStornoAction.redoDelivery) {
				// the replacement delivery is created directly as open
				Delivery newDelivery = CloneHelper.clone(delivery);
				newDelivery.id = null;
				newDelivery.number = null;
				newDelivery.date = LocalDate.now();
				newDelivery.status = Delivery.DeliveryStatus.open;
				new SaveDocumentTransaction<>(newDelivery).execute();
			} else {
				// the saved delivery's sale holds the positions reduced above
				Sale sale = savedDelivery.sale;
				// reduceSale leaves the sale status unchanged. In all three non-redo cases the
				// sale is saved, which persists any quantities reduced above.
				if (delivery.stornoAction == Delivery.DeliveryStornoAction.cancelSale) {
					sale.status = Sale.SaleStatus.cancelled;
				} else if (delivery.stornoAction == Delivery.DeliveryStornoAction.closeSale) {
					sale.status = Sale.SaleStatus.closed;
				}
				new SaveDocumentTransaction<>(sale).execute();
			}
			return savedDelivery;
		}

	}
}

/*
 * Opens the delivery-processing editor for a sale and offers that sale's open or processing
 * deliveries as a selectable list. The constructor queries those deliveries and passes the first
 * one to selectionChanged, or null when there are none. createObject builds the selection itself
 * when the object arrives without one. The form ties the selection field to positions, status,
 * address, email, date, time and both stocks, so choosing another delivery overwrites those fields
 * in the edited object.
 */
package lish.frontend.stock;

import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;

public class ProcessSaleDeliveryEditor extends ProcessDeliveryEditor {

	public ProcessSaleDeliveryEditor(Sale sale) {
		// Delegates with the sale's id, so the query below filters on Delivery.$.sale.id rather
		// than on the sale object.
		this(sale.id);
	}

	private ProcessSaleDeliveryEditor(Integer saleId) {
		// The or-clause is nested inside the and, so both statuses stay limited to this sale.
		List<Delivery> deliveriesOfSale = Backend.find(Delivery.class, By.field(Delivery.$.sale.id, saleId).and(By.field(Delivery.$.status, DeliveryStatus.open).or(By.field(Delivery.$.status, DeliveryStatus.processing))));
		if (!deliveriesOfSale.isEmpty()) {
			// The first match becomes the selected value; with three matches, all three are listed
			// and the first is preselected.
			Delivery delivery = deliveriesOfSale.get(0);
			delivery.deliverySelection = new Selection<Delivery>(delivery, deliveriesOfSale);
			selectionChanged(delivery);
		} else {
			selectionChanged(null);
		}
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		if (delivery.deliverySelection == null) {
			// This query matches on the sale reference instead of its id, and the delivery from
			// super.createObject becomes the selected value.
			List<Delivery> deliveriesOfSale = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale).and(By.field(Delivery.$.status, DeliveryStatus.open).or(By.field(Delivery.$.status, DeliveryStatus.processing))));
			delivery.deliverySelection = new Selection<Delivery>(delivery, deliveriesOfSale);
		}
		return delivery;
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = super.createForm();
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> {
			// Each dependency fires when the selection changes and copies one field of the
			// selected delivery; here stock quantities are refreshed and positions prepared before
			// the positions list is returned.
			updateQtyAvailable(selection.selectedValue);
			preparePositions(selection.selectedValue.positions);
			return selection.selectedValue.positions;
		}, Delivery.$.positions);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.status, Delivery.$.status);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.address, Delivery.$.address);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.email, Delivery.$.email);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.date, Delivery.$.date);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.time, Delivery.$.time);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.fromStock, Delivery.$.fromStock);
		form.addDependency(Delivery.$.deliverySelection, (selection, delivery) -> selection.selectedValue.pickingStock, Delivery.$.pickingStock);
		return form;
	}

	@Override
	protected boolean showDocumentTexts() {
		return true;
	}

	@Override
	protected Object createDeliverySelection() {
		// With zero or one offered delivery there is nothing to choose, so the selector is
		// read-only; this relies on deliverySelection having been set beforehand.
		if (getObject().deliverySelection.values.size() > 1) {
			return Delivery.$.deliverySelection;
		} else {
			return Form.readonly(Delivery.$.deliverySelection);
		}
	}
	
}

/*
 * Deprecated editor that starts picking for an open delivery. It shows the number, sale and
 * address read-only and lets the user pick a source stock and a picking stock. Editing works on a
 * clone of the selected delivery. Validation requires both stocks. Saving runs a
 * BeginPickingTransaction in the backend and then reads the delivery again by id, so the caller
 * gets the stored state instead of the local copy.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.stock.BeginPickingTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.AbstractDocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;

@Deprecated(forRemoval = true)
public class BeginPickingEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {

	@Override
	public boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		return status == DocumentStatus.open;
	}
	
	@Override
	protected Delivery createObject() {
		// Cloning keeps edits away from the selected document until save succeeds.
		return (Delivery) CloneHelper.clone(getSelectedDocument());
	}
	
	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 2, 160);
		
		AddressReadOnlyFormElement addressFormElement = new AddressReadOnlyFormElement(Delivery.$.address);
		
		form.line(Form.readonly(Delivery.$.number), Form.readonly(Delivery.$.sale));
		form.line(addressFormElement);
		
		// Each combo box offers only active stocks of its own type: plain stock for the source and
		// picking stock for the target.
		ComboBoxFormElement<Stock.StockRef> fromStockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, Stock.StockRef.getActives(Stock.StockType.stock));
		ComboBoxFormElement<Stock.StockRef> pickingStockFormElement = new ComboBoxFormElement<>(Delivery.$.pickingStock, Stock.StockRef.getActives(Stock.StockType.picking));

		form.line(fromStockFormElement, pickingStockFormElement);
		
		return form;
	}
	
	@Override
	protected void validate(Delivery object, List<ValidationMessage> resultList) {
		// The base document checks are kept, and an empty-field message is added for each missing
		// stock.
		super.validate(object, resultList);
		if (object.fromStock == null) {
			resultList.add(Validation.createEmptyValidationMessage(Delivery.$.fromStock));
		}		
		if (object.pickingStock == null) {
			resultList.add(Validation.createEmptyValidationMessage(Delivery.$.pickingStock));
		}		
	}

	@Override
	protected Delivery save(Delivery object) {
		BeginPickingTransaction transaction = new BeginPickingTransaction();
		transaction.delivery = object;
		// The transaction gets the delivery and, separately, the chosen picking stock.
		transaction.pickingStock = object.pickingStock;
		Backend.execute(transaction);
		// Reading again by id returns whatever the transaction persisted, because the passed
		// object may not reflect it.
		return Backend.read(Delivery.class, object.id);
	}
}

/*
 * Deletes a draft or open delivery and decides what happens to its quantities. createObject works
 * on a clone of the selected delivery, reloads every delivery of its sale and collects the other
 * draft or open ones. The form lets the user either move the positions to one of those deliveries
 * or reduce the sale. save passes the edited clone to DeliveryDeleteTransaction, which deletes the
 * document and then merges or subtracts quantities and saves the affected document. finished then
 * shows the sale's page.
 */
package lish.frontend.stock;

import java.util.Optional;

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

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

public class DeliveryDeleteEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {
	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		if (selectedObject instanceof Delivery) {
			Delivery d = (Delivery) selectedObject;
			// The count covers all draft or open deliveries of the same sale, including the
			// selected one when its own status qualifies. For example, one open plus one draft
			// delivery gives 2 and enables deletion, while a lone open delivery gives 1 and keeps
			// it disabled.
			if (status != null && accept(clazz, status)) {
				long count = Backend.count(Delivery.class, By.field(Delivery.$.sale, d.sale).and(By
						.field(Delivery.$.status, Delivery.DeliveryStatus.draft)
						.or(By.field(Delivery.$.status, Delivery.DeliveryStatus.open))));
				setEnabled(count > 1);
			} else {
				setEnabled(false);
			}
		} else {
			setEnabled(false);
		}
	}

	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only the status decides; the document class is ignored.
		return status == DocumentStatus.draft || status == DocumentStatus.open;
	}

	@Override
	public String getTitle() {
		return "Löschen " + getObject().number;
	}

	@Override
	protected Delivery createObject() {
		// The derived fields set below go onto the clone, not onto the selected instance.
		if (getSelectedDocument() instanceof Delivery d) {
			Delivery delivery = CloneHelper.clone(d);
			// Reloads the sale's deliveries from the backend, so the candidates reflect the stored
			// state rather than what the selected object carried.
			delivery.sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale));
			// Other open deliveries are those of the same sale with a different id and status
			// draft or open.
			delivery.otherOpenDeliveries = delivery.sale.deliveries.stream()
					.filter(od -> (!EqualsHelper.equalsById(delivery, od))
							&& (od.status == Delivery.DeliveryStatus.draft || od.status == Delivery.DeliveryStatus.open))
					.toList();
			delivery.hasOtherOpenDeliveries = !delivery.otherOpenDeliveries.isEmpty();
			// The default is addToOtherDelivery whenever a target exists, otherwise reduceSale.
			delivery.deleteAction = delivery.hasOtherOpenDeliveries
					? Delivery.DeliveryDeleteAction.addToOtherDelivery
					: Delivery.DeliveryDeleteAction.reduceSale;
			return delivery;
		} else {
			// The editor can only work when the selected document is a Delivery.
			throw new IllegalArgumentException("" + getSelectedDocument());
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Delivery delivery = getObject();

		Form<Delivery> form = new Form<>(true, 6, 40);
		form.line(Delivery.$.getPerson(), Form.readonly(Delivery.$.email), Form.readonly(Delivery.$.getPerson().phone));

		form.group("assignments");
		DeliveryDeletePositionFormFactory formFactory = new DeliveryDeletePositionFormFactory();
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);

		form.group("action");
		// The empty string fills the third cell of the action line when there is no other delivery
		// to choose.
		Object otherDeliverySelection = "";
		if (delivery.hasOtherOpenDeliveries) {
			// Preselects the first other delivery, so selectedValue is already set if the user
			// keeps addToOtherDelivery.
			delivery.otherDeliverySelection = new Selection<>(delivery.otherOpenDeliveries.get(0),
					delivery.otherOpenDeliveries);

			otherDeliverySelection = new SelectionFormElement<>(Delivery.$.otherDeliverySelection,
					ComboBoxFormElement.NO_NULL_STRING);
		}
		RadioButtonsFormElement<Object> deleteAction = new RadioButtonsFormElement<>(Delivery.$.deleteAction);
		LisheaneFrontend.setCssClass(deleteAction.getComponent(), "radioVertical");
		form.line(deleteAction, deleteAction, otherDeliverySelection);

		return form;
	}

	protected static class DeliveryDeletePositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = new Form<>(editable, 7, 33);
			// only the first row shows captions
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();
			// The spans 1 + 5 + 1 add up to the seven columns the row form is created with.
			list.add(Form.readonly(DeliveryPosition.$.salePosition.getPositionText()), 1)
					.add(Form.readonly(DeliveryPosition.$.salePosition.text), 5);
			list.add(DeliveryPosition.$.getQtyUnit(), 1);
			form.line(list.toArray());
			return form;
		}
	}

	public int getWidth() {
		return 700;
	}

	@Override
	protected Delivery save(Delivery delivery) {
		Backend.execute(new DeliveryDeleteTransaction(delivery));
		return delivery;
	}

	@Override
	protected void finished(Delivery delivery) {
		Sale sale = delivery.sale;
		Frontend.show(sale.createPage(null));
	}

	/**
	 * Deletes the delivery and either moves its quantities to another open
	 * delivery or reduces the quantities of the sale, depending on deleteAction.
	 */
	public static record DeliveryDeleteTransaction(Delivery delivery) implements Transaction<Void> {

		@Override
		public Void execute() {
			// The target delivery is only taken from the selection when the action is
			// addToOtherDelivery; otherwise it stays null.
			Delivery otherDelivery = delivery.deleteAction == Delivery.DeliveryDeleteAction.addToOtherDelivery
					? delivery.otherDeliverySelection.selectedValue
					: null;
			// The sale is only kept for saving when the action is reduceSale.
			Sale sale = delivery.deleteAction == Delivery.DeliveryDeleteAction.reduceSale ? delivery.sale : null;

			// The document is deleted first, while the in-memory positions are still used below to
			// carry the quantities.
			new Document.DeleteDocumentTransaction(delivery).execute();
			for (DeliveryPosition position : delivery.positions) {
				if (otherDelivery != null) {
					// Matches positions by their sale position id. A match gets the quantity
					// added, for example 3 + 2 = 5. Without a match, a clone with a null id is
					// appended, so it is stored as a new position of the other delivery.
					Optional<DeliveryPosition> otherExistingPosition = otherDelivery.positions.stream()
							.filter(p -> EqualsHelper.equalsById(p.salePosition, position.salePosition)).findFirst();
					otherExistingPosition.ifPresentOrElse(p -> p.qty = Calculation.add(p.qty, position.qty), () -> {
						DeliveryPosition addedPosition = CloneHelper.clone(position);
						addedPosition.id = null;
						otherDelivery.positions.add(addedPosition);
					});
				} else {
					// Subtracts the delivered quantity from the sale position, for example 10 − 4
					// leaves 6.
					if (delivery.deleteAction == Delivery.DeliveryDeleteAction.reduceSale) {
						position.salePosition.qty = Calculation.subtract(position.salePosition.qty, position.qty);
					}
				}
			}
			// Each affected document is saved once, after all positions have been processed.
			if (otherDelivery != null) {
				new SaveDocumentTransaction<>(otherDelivery).execute();
			}
			if (sale != null) {
				new SaveDocumentTransaction<>(sale).execute();
			}
			return null;
		}

	}
}

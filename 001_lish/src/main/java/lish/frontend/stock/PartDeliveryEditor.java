/*
 * Edits an open delivery as a split. The selected delivery is cloned into the editor and each
 * position shows the quantity available in the chosen source stock. On save,
 * CreatePartDeliveryTransaction builds a new delivery from the entered position quantities and
 * subtracts those quantities from the original positions. PickingEditor and ProcessDeliveryEditor
 * call the same transaction with different flags to close the new delivery or create an invoice.
 */
package lish.frontend.stock;

import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentEditor;
import lish.frontend.sale.DeliveryAddressFormElement;
import lish.frontend.sale.InvoiceCreator;
import lish.model.common.Numbering;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class PartDeliveryEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition> {
	private TableFormElement<DeliveryPosition> positionsFormElement;
	/**
	 * The clone made in createObject; the fromStock dependency refreshes qtyStock on the positions
	 * of this object.
	 */
	private Delivery delivery;

	public PartDeliveryEditor(Delivery delivery) {
		// Hands the given delivery to selectionChanged; createObject later works on a clone of
		// getSelectedDocument().
		selectionChanged(delivery);
	}
	
	@Override
	public boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// The document class is ignored; only the status decides.
		return status == DocumentStatus.open;
	}
	
	@Override
	protected Delivery createObject() {
		// Editing a clone keeps changes off the selected document until save succeeds.
		this.delivery = (Delivery) CloneHelper.clone(getSelectedDocument());
		// Positions need qtyStock before the form first shows them.
		qtyUpdater(this.delivery.fromStock, this.delivery.positions);
		return this.delivery;
	}
	
	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = new Form<>(true, 6, 60);
		DeliveryAddressFormElement deliveryAddressFormElement = new DeliveryAddressFormElement(Delivery.$.address);
		ComboBoxFormElement<Stock.StockRef> fromStockFormElement = new ComboBoxFormElement<>(Delivery.$.fromStock, Stock.StockRef.getActives(Stock.StockType.stock));
		form.line(deliveryAddressFormElement, deliveryAddressFormElement, fromStockFormElement, "", Delivery.$.note, Delivery.$.note);
		// Changing the source stock recomputes qtyStock for every position and refreshes the
		// positions property so the table redraws.
		form.addDependency(Delivery.$.fromStock, (Stock.StockRef stock, Delivery clonedDelivery) -> qtyUpdater(stock, delivery.positions), Delivery.$.positions);
		form.group("assignments");
		PositionFormFactory formFactory = new PositionFormFactory();
		positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, true);
		form.line(positionsFormElement);
		return form;
	}

	/**
	 * Runs one backend StockAvailableTransaction per position, writes the result into qtyStock in
	 * place and returns the same list.
	 */
	private List<DeliveryPosition> qtyUpdater(Stock.StockRef stockRef, List<DeliveryPosition> deliveryPositions) {
		for (DeliveryPosition position : deliveryPositions) {
			position.qtyStock = Backend.execute(new DocumentEditor.StockAvailableTransaction(position.salePosition.article, stockRef, false));
		}
		return deliveryPositions;
	}

	@Override
	public int getWidth() {
		return 1000;
	}

	@Override
	protected Delivery save(Delivery document) {
		document = document.postProcess();
		// Both flags false: the new delivery keeps its status, no stock is booked and no invoice
		// is created.
		document = Backend.execute(new CreatePartDeliveryTransaction(document, false, false));
		return document;
	}
	
	protected void updatePositions(List<DeliveryPosition> positions) {
		// The cache is cleared first so rows are rebuilt from the new list instead of reusing
		// forms built for the old rows.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	public static record CreatePartDeliveryTransaction (Delivery delivery, boolean newDeliveryClosed, boolean createInvoice) implements Transaction<Delivery> {
		private static final long serialVersionUID = 1L;
		
		@Override
		public Delivery execute() {
			// Works on a clone with a null id so the save below inserts a new delivery under a
			// freshly drawn number.
			Delivery delivery = CloneHelper.clone(this.delivery);
			delivery.id = null;
			delivery.number = new NextNumberTransaction(Numbering.NumberType.delivery).execute();
			if (newDeliveryClosed) {
				delivery.status = Delivery.DeliveryStatus.closed;
			}
			// Positions without a quantity stay only on the original, e.g. part quantities 3, 0
			// and 2 leave two positions here.
			delivery.positions.removeIf(p -> p.qty.signum() == 0);
			// Parallel to delivery.positions by index; filled only when the new delivery is
			// closed.
			Stock.StockRef[] stocks = new Stock.StockRef[delivery.positions.size()];
			int i = 0;
			DeliveryPosition originalPosition = null;
			for (DeliveryPosition position : delivery.positions) {
				if (position.id != null) {
					// A position without an id reuses the original position read for the previous
					// loop pass.
					originalPosition = read(DeliveryPosition.class, position.id);
				}
				// the original position keeps only the qty that is not part of the new delivery
				originalPosition.qty = originalPosition.qty.subtract(position.qty);
				// For example, an original quantity of 5 and a part quantity of 2 store 3 on the
				// original position.
				repository().update(originalPosition);
				// A null id makes the save store this position as a new record.
				position.id = null;
				if (newDeliveryClosed) {
					// The chosen stock is captured before saving because the saved delivery
					// returns new position objects, which are matched back by index.
					stocks[i++] = !EmptyObjects.isEmpty(position.stockQtySelection) ? position.stockQtySelection.getStock() : null;
				}
			}
			delivery = new SaveDocumentTransaction<>(delivery).execute();
			// Runs after the save so bundle and part links are rebuilt on the saved positions.
			delivery.updateBundleAndParts();
			if (newDeliveryClosed) {
				i = 0;
				for (DeliveryPosition position : delivery.positions) {
					Stock.StockRef stock = stocks[i];
					// Bundle positions and positions without a chosen stock book no stock
					// transaction.
					if (!position.isBundle && stock != null) {
						position.createStockTrxTransaction(stock).execute();
					}
					i++;
				}

				delivery.sale = new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();
			}
			if (createInvoice) {
				new InvoiceCreator.InvoiceCreatorTransaction(delivery).execute();
				// The sale is read again so the returned delivery carries the sale state after the
				// invoice was written.
				delivery.sale = repository().read(Sale.class, delivery.sale.id);
			}
			return delivery;
		}
	}

	/**
	 * Builds one row form per position; only the first row shows captions, so the table has a
	 * single header line.
	 */
	protected static class PositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			TextFormElement posFormElement = new TextFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);
			Form<DeliveryPosition> form = new Form<>(editable, 10, 10);
			form.setIgnoreCaption(row > 0);
			TextFormElement numberFormElement = new TextFormElement(DeliveryPosition.$.salePosition.number, 1);
			TextFormElement textFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
			Object qtyFormElement = "";
			Object qtyAvailableFormElement = "";
			Object partQtyFormElement = "";
			// Bundle rows get empty strings in the quantity columns, keeping the ten columns
			// aligned with the other rows.
			if (!rowPosition.isBundle) {
				qtyFormElement = new TextFormElement(DeliveryPosition.$.getSaleQtyUnit());
				qtyAvailableFormElement = new TextFormElement(DeliveryPosition.$.qtyStock);
				partQtyFormElement = new BigDecimalFormElement(DeliveryPosition.$.selectedQty, true) {
					@Override
					public String getCaption() {
						return Resources.getString("PartDeliveryEditor.selectedQty");
					}
				};
			}
			form.line(posFormElement, numberFormElement, textFormElement, textFormElement, textFormElement,
					textFormElement, textFormElement, qtyFormElement, qtyAvailableFormElement, partQtyFormElement);
			return form;
		}
	}

		
}

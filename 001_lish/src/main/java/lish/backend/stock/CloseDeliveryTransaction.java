package lish.backend.stock;

import lish.backend.document.UpdateSaleDeliveryStatusTransaction;
import lish.frontend.sale.InvoiceCreator;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.transaction.Transaction;

/**
 * Schliesst eine Lieferung ab
 * 
 * - Speichert die Lieferung mit Status 'closed'
 * - Erzeugt die Lagertransaktionen für den Abgang
 * - Ermittelt den Status des Verkaufsdokuments
 * - Erzeugt eine Rechnung, falls createInvoice gesetzt ist
 *
 */
public record CloseDeliveryTransaction(Delivery delivery, boolean createInvoice) implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;

	@Override
	public Delivery execute() {
		// The status is saved before stock and sale status are updated, so the sale status check
		// already sees this delivery as closed.
		delivery.status = Delivery.DeliveryStatus.closed;
		// Positions split by serial number share the id of their original; each is stored as a new row.
		delivery.positions.stream().filter(p -> p.articleCharge != null && p.articleCharge.isSerialNumber()).forEach(p -> p.id = null);
		repository().update(delivery);

		// Erzeugt die Lagertransaktionen für den Abgang
		createDeliveryStockTrxs(delivery);

		// Ermittelt den Status des Verkaufsdokuments
		new UpdateSaleDeliveryStatusTransaction(delivery.sale).execute();

		// Erzeugt eine Rechnung, falls gewünscht
		if (createInvoice) {
			new InvoiceCreator.InvoiceCreatorTransaction(delivery).execute();
		}

		// Read back so the caller gets the stored state after invoice creation.
		return repository().read(Delivery.class, delivery.id);
	}
	
	protected void createDeliveryStockTrxs(Delivery delivery) {
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			// Only stockable single articles book stock; bundles are skipped so their stock is not
			// booked as a bundle.
			if (deliveryPosition.getArticle() != null && deliveryPosition.getArticle().getArticle().articleBase.stockable() && !deliveryPosition.isBundle) {
				deliveryPosition.createStockTrxTransaction(deliveryPosition.stockQtySelection.getStock()).execute();
			}
		}
	}
}

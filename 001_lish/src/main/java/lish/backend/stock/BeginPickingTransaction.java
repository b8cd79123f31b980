package lish.backend.stock;

import lish.LisheaneAuthentication;
import lish.model.sale.Delivery;
import lish.model.stock.Stock;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;

/**
 * Beginnt das Rüsten einer Lieferung: Status 'processing', Rüstlager und rüstender Benutzer werden
 * gesetzt. Danach folgen PickingTransaction und EndPickingTransaction.
 */
public class BeginPickingTransaction implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	@Comment("Delivery muss in Status 'open' sein")
	public Delivery delivery;

	@NotEmpty
	@Comment("Lager, in das gerüstet wird")
	public Stock.StockRef pickingStock;

	@Override
	public Delivery execute() {
		// The status check uses the stored delivery, not the caller's copy, which may be stale.
		Delivery stored = read(Delivery.class, delivery.id);
		if (stored.status != Delivery.DeliveryStatus.open) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + stored.id + " hat falschen status: " + stored.status);
		}
		// Also set on the caller's delivery, which the picking that follows goes on working with.
		for (Delivery d : new Delivery[] { stored, delivery }) {
			d.status = Delivery.DeliveryStatus.processing;
			d.pickingStock = pickingStock;
			d.user = LisheaneAuthentication.getUser();
		}
		// A null fromStock from the caller keeps the stored one; only a given stock replaces it.
		if (delivery.fromStock != null) {
			stored.fromStock = delivery.fromStock;
		}
		repository().update(stored);
		// Read back after the update so the returned delivery carries the values the repository
		// set, such as lastUpdate.
		Delivery result = read(Delivery.class, stored.id);
		// keeps the caller's copy saveable after this change
		delivery.lastUpdate = result.lastUpdate;
		return result;
	}
}

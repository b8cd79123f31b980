/*
 * Ends picking for a delivery: it checks the delivery's state, closes it, books the picked goods
 * out of the picking stock and closes the sale once all its deliveries are closed. The picked
 * quantities are worked out from the picking stock transactions stored for each position, so
 * isComplete must run before the stock bookings, which use them.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

public class EndPickingTransaction implements Transaction<Delivery> {
	private static final long serialVersionUID = 1L;
	
	@NotEmpty
	@Comment("Delivery muss in Status 'processing' sein")
	public Delivery delivery;
	
	@NotEmpty
	@Comment("true -> Falls nicht alle geforderten Mengen gerüstet wurden die Lieferung trotzdem abschliessen.")
	public Boolean closeDelivery;

	@Override
	public Delivery execute() {
		// The delivery is read again so that status and positions come from storage, not from the
		// passed object.
		Delivery delivery = read(Delivery.class, this.delivery.id);
		if (delivery.status != Delivery.DeliveryStatus.processing) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " hat falschen status: " + delivery.status);
		}

		boolean complete = isComplete(delivery);
		// Only an explicit false blocks closing an incomplete delivery; true and null both let it
		// close.
		if (!complete && Boolean.FALSE.equals(closeDelivery)) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " nicht vollständig gerüstet");
		}

		delivery.status = Delivery.DeliveryStatus.closed;
		repository().update(delivery);

		// One delivery booking per position, each taking the picked quantity of its sale article
		// out of the delivery's picking stock.
		for (DeliveryPosition position : delivery.positions) {
			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.delivery;
			stockTrxTransaction.fromArticle = position.salePosition.article;
			// Only what was picked lies in the picking stock, also when an incomplete delivery is closed.
			stockTrxTransaction.fromQty = position.pickedQty;
			stockTrxTransaction.fromStock = delivery.pickingStock;
			stockTrxTransaction.articleCharge = position.articleCharge;
			stockTrxTransaction.deliveryPosition = position;
			
			stockTrxTransaction.execute();
		}
		
		Sale sale = delivery.sale;
		List<Delivery> deliveries = find(Delivery.class, By.field(Delivery.$.sale, sale));
		// The delivery was saved as closed above, so this query sees it closed; the sale closes
		// only if every other delivery of the sale is closed as well.
		boolean saleComplete = deliveries.stream().allMatch(d -> d.status == Delivery.DeliveryStatus.closed);
		if (saleComplete) {
			sale.status = Sale.SaleStatus.closed;
			repository().update(sale);
		}
		
		return read(Delivery.class, delivery.id);
	}

	protected boolean isComplete(Delivery delivery) {
		// Quantities are reset first so the sum reflects only stored picking transactions, even if
		// positions held earlier values.
		delivery.positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);
		for (DeliveryPosition deliveryPosition : delivery.positions) {
			List<StockTrx> pickStockTrx = find(StockTrx.class, By.field(StockTrx.$.documentPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (StockTrx stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}
		// Example: qty 5 and picked 3 give remaining 2, so the delivery is incomplete; picking
		// more than ordered gives a negative remainder, which counts as complete.
		delivery.positions.forEach(p -> p.remainingQty = p.qty.subtract(p.pickedQty));
		
		return delivery.positions.stream().noneMatch(p -> p.remainingQty.signum() > 0);
	}
}

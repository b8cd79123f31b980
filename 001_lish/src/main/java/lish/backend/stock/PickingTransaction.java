/*
 * Books a picked quantity of a delivery position as a stock movement of type picking, from a stock
 * place into the delivery's picking stock. It only runs while the stored delivery is in status
 * processing, so BeginPickingTransaction must have run before it. The booking itself and the
 * update of the stock quantities are left to StockTrxTransaction, whose result is returned.
 */
package lish.backend.stock;

import java.math.BigDecimal;

import lish.model.article.Article;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;

/**
 * Rüstet eine Menge einer Lieferposition: bucht sie vom Lagerplatz in das Rüstlager der Lieferung.
 * EndPickingTransaction zählt diese Buchungen (Typ picking) zur gerüsteten Menge zusammen.
 */
public class PickingTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	@NotEmpty
	public DeliveryPosition deliveryPosition;

	@NotEmpty
	public Article.ArticleRef pickArticle;

	@NotEmpty
	public BigDecimal pickQty;

	@Comment("Leer: das Lager der Lieferung")
	public Stock.StockRef fromStock;

	public ArticleCharge articleCharge;

	@Override
	public StockTrx execute() {
		// The delivery is read from the repository instead of trusting the position's reference,
		// so its status and picking stock are the stored ones, not whatever the caller holds.
		Delivery delivery = read(Delivery.class, deliveryPosition.delivery.id);
		if (delivery.status != Delivery.DeliveryStatus.processing) {
			throw new IllegalArgumentException("Delivery (Picking) mit id " + delivery.id + " hat falschen status: " + delivery.status);
		}

		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.picking;
		stockTrxTransaction.fromArticle = pickArticle;
		stockTrxTransaction.fromQty = pickQty;
		// Without an explicit place, the stock that was set on the delivery to pick from is used.
		stockTrxTransaction.fromStock = fromStock != null ? fromStock : delivery.fromStock;
		stockTrxTransaction.articleCharge = articleCharge;
		// Article and quantity are the same on both sides, so picking only moves goods and
		// converts nothing.
		stockTrxTransaction.toArticle = pickArticle;
		stockTrxTransaction.toQty = pickQty;
		stockTrxTransaction.toStock = delivery.pickingStock;
		stockTrxTransaction.deliveryPosition = deliveryPosition;
		return stockTrxTransaction.execute();
	}
}

/*
 * Lists the delivery stock bookings that belong to a document, as document views. Only a delivery
 * yields results; any other document returns an empty list. With an SQL repository one query finds
 * the bookings of all positions; otherwise each position is queried in turn.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class RelatedStockTrxLoader implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;

	private final Document<?, ?> reference;

	public RelatedStockTrxLoader(Document<?, ?> reference) {
		this.reference = reference;
	}

	@Override
	public List<DocumentView> execute() {
		List<StockTrx> stockTrxs = new ArrayList<>();

		if (reference instanceof Delivery delivery) {
			if (repository() instanceof SqlRepository sqlRepository) {
				// The EXISTS subquery keeps only bookings whose document position belongs to the
				// given delivery, with at most 10000 rows returned.
				String query = "SELECT * FROM " + $(StockTrx.class) + " st WHERE st." + $(StockTrx.$.type) + " = " + $(StockTrxType.delivery) + " AND EXISTS (SELECT * FROM " + $(DeliveryPosition.class) + " dp WHERE dp." + $(DeliveryPosition.$.delivery) + " = ? AND dp.id = st." + $(StockTrx.$.documentPosition) + ")";
				stockTrxs = sqlRepository.find(StockTrx.class, query, 10000, delivery.id);
			} else {
				// Without SQL the positions come from the passed delivery object, so only
				// positions present there are searched.
				for (DeliveryPosition position : delivery.positions) {
					stockTrxs.addAll(repository().find(StockTrx.class, By.field(StockTrx.$.type, StockTrxType.delivery).and(By.field(StockTrx.$.documentPosition, position.id))));
				}
			}
		}

		return stockTrxs.stream().map(this::map).toList();
	}

	/**
	 * The view shows the booking id as number, the outgoing quantity as value, the creation day as
	 * date and the source stock as note.
	 */
	DocumentView map(StockTrx stockTrx) {
		DocumentView documentView = new DocumentView();
		documentView.documentType = DocumentView.DocumentType.StockTrx;
		documentView.number = stockTrx.id.toString();
		documentView.value = stockTrx.fromQty;
		documentView.date = stockTrx.createDate.toLocalDate();
		documentView.stockTrxType = stockTrx.type;
		documentView.note = Rendering.toString(stockTrx.fromStock);
		return documentView;
	}
}

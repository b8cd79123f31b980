/*
 * Reports, for each position of one sale, the quantity invoiced and the quantity delivered in
 * closed deliveries. The SQL branch sums closed delivery quantities per sale position in a
 * subquery and left-joins it onto the sale's positions. Otherwise the sale is read and the
 * delivery positions of each sale position are summed in memory.
 */
package lish.backend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.PositionQtyView;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;

public class SalePositionProgressLoader implements Transaction<List<PositionQtyView>> {
	private static final long serialVersionUID = 1L;
	private final Integer saleId;

	public SalePositionProgressLoader(Sale sale) {
		// Only the id is kept; outside SQL the sale is read again.
		this.saleId = sale.id;
	}

	@Override
	public List<PositionQtyView> execute() {
		if (repository() instanceof SqlRepository) {
			List<Object> parameters = new ArrayList<>();
			String deliveryQtySelect = "SELECT dp." + $(DeliveryPosition.$.salePosition) + ", SUM(dp.QTY) AS " + $(PositionQtyView.$.qtyDelivered) +
					" FROM " + $(DeliveryPosition.class) + " dp, " + $(Delivery.class) + " d" +
					" WHERE dp." + $(DeliveryPosition.$.delivery) + " = d.ID AND d." + $(Delivery.$.status) + " = ?" +
					" GROUP BY dp." + $(DeliveryPosition.$.salePosition);
			// Added before the sale id because the subquery's placeholder comes first in the final
			// query.
			parameters.add(Delivery.DeliveryStatus.closed);
			
			
			String query = "SELECT sp.ID as " + $(PositionQtyView.$.positionId) +
					", sp." + $(SalePosition.$.qtyInvoiced) +
					// the sale position has a column of the same name
					", d." + $(PositionQtyView.$.qtyDelivered) +
					" FROM " + $(SalePosition.class) + " sp" + 
					" LEFT JOIN (" + deliveryQtySelect + ")" +
					" d ON d." + $(DeliveryPosition.$.salePosition) + " = sp.id" +
					" WHERE sp." + $(SalePosition.$.sale) + " = ?";
			parameters.add(saleId);
			
			return ((SqlRepository) repository()).find(PositionQtyView.class, query, 20000, parameters.toArray());
		} else {
			Sale sale = repository().read(Sale.class, saleId);
			ArrayList<PositionQtyView> result = new ArrayList<>(sale.positions.size());
			for (SalePosition salePosition : sale.positions) {
				PositionQtyView view = new PositionQtyView();
				view.positionId = salePosition.id;
				view.qtyInvoiced = salePosition.qtyInvoiced;
				
				List<DeliveryPosition> deliveryPositions = repository().find(DeliveryPosition.class, By.field(DeliveryPosition.$.salePosition, salePosition));
				// Sums closed deliveries only, starting from zero: closed quantities 3 and 2 plus
				// an open 4 give 5, and no deliveries give 0.
				view.qtyDelivered = deliveryPositions.stream().filter(dp -> dp.delivery.status == Delivery.DeliveryStatus.closed).map(dp -> dp.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
				
				result.add(view);
			}
			return result;
		}
	}
}

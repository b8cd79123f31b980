/*
 * Sets a sale's delivery status from the quantities delivered by closed deliveries. preProcess
 * replaces the parent's version, so values and numbers are not computed here.
 */
package lish.backend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

public class UpdateSaleDeliveryStatusTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;

	public UpdateSaleDeliveryStatusTransaction(Sale sale) {
		super(sale);
	}
	
	@Override
	protected void preProcess(Sale sale) {
		// Gives the ordered minus delivered quantity for each sale position that has closed
		// deliveries, leaving out article part positions. A position with no closed delivery gives
		// no row.
		String query = "SELECT sp." + $(SalePosition.$.qty) + " - SUM(dp." + $(DeliveryPosition.$.qty) + ") "
				+ "FROM "
				+ $(SalePosition.class) + " sp, " 
				+ $(DeliveryPosition.class) + " dp,  "
				+ $(Delivery.class) + " d "
				+ " WHERE d." + $(Delivery.$.status) + " = " + $(Delivery.DeliveryStatus.closed) + " AND dp." + $(DeliveryPosition.$.delivery) + " = d.id "
				+ " AND dp." + $(DeliveryPosition.$.salePosition) + " = sp.id AND sp." + $(SalePosition.$.sale) + " = ?"
				+ " AND sp." + $(SalePosition.$.type) + " != " + $(BusinessPosition.PositionType.articlePart)
			    + " GROUP BY sp.id";
		List<BigDecimal> remainingQtys = sqlRepository().find(BigDecimal.class, query, 10000, sale.id);
		if (remainingQtys.isEmpty()) {
			sale.status = Sale.SaleStatus.open;
		} else {
			// Article part positions are left out of the count as they are out of the query.
			if (remainingQtys.size() < sale.positions.stream().filter(p -> p.type != BusinessPosition.PositionType.articlePart).count()) { // not for every position a delivery exists 
				sale.status = Sale.SaleStatus.partly;
			} else {
				// Example: rows of 0 and -1 keep the status closed, while a row of 2 makes it
				// partly. An empty result means there was no closed delivery at all, hence open.
				sale.status = Sale.SaleStatus.closed;
				for (BigDecimal remainingQty : remainingQtys) {
					if (remainingQty.signum() > 0) {
						sale.status = Sale.SaleStatus.partly;
					}
				}
			}
		}
	}
}

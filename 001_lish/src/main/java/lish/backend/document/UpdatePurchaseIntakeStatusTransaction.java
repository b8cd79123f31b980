/*
 * Sets a purchase's status from the quantities taken in by closed intakes. preProcess is
 * overridden without calling the parent's version, so no values or numbers are computed here.
 */
package lish.backend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

public class UpdatePurchaseIntakeStatusTransaction extends SaveDocumentTransaction<Purchase, PurchasePosition> {
	private static final long serialVersionUID = 1L;

	public UpdatePurchaseIntakeStatusTransaction(Purchase purchase) {
		super(purchase);
	}
	
	@Override
	protected void preProcess(Purchase purchase) {
		// Gives one row per purchase position that has closed intake positions: the ordered
		// quantity minus the sum taken in. A position with no closed intake gives no row.
		String query = "SELECT sp." + $(PurchasePosition.$.qty) + " - SUM(dp." + $(IntakePosition.$.qty) + ") "
				+ "FROM "
				+ $(PurchasePosition.class) + " sp, "
				+ $(IntakePosition.class) + " dp,  "
				+ $(Intake.class) + " d "
				+ " WHERE d." + $(Intake.$.status) + " = " + $(Intake.IntakeStatus.closed) + " AND dp." + $(IntakePosition.$.intake) + " = d.id "
				+ " AND dp." + $(IntakePosition.$.purchasePosition) + " = sp.id AND sp." + $(PurchasePosition.$.purchase) + " = ? "
			    + "GROUP BY sp.id";
		List<BigDecimal> remainingQtys = sqlRepository().find(BigDecimal.class, query, 10000, purchase.id);
		if (remainingQtys.isEmpty()) {
			purchase.status = Purchase.PurchaseStatus.open;
		} else {
			// Example: with three positions but rows for only two, the status is partly. With a
			// row for each position, the status is closed only if no remaining quantity is above
			// zero, so a negative remainder from taking in too much still counts as closed.
			if (remainingQtys.size() < purchase.positions.size()) { // not for every position an intake exists 
				purchase.status = Purchase.PurchaseStatus.partly;
			} else {
				purchase.status = Purchase.PurchaseStatus.closed;
				for (BigDecimal remainingQty : remainingQtys) {
					if (remainingQty.signum() > 0) {
						purchase.status = Purchase.PurchaseStatus.partly;
					}
				}
			}
		}
	}
}

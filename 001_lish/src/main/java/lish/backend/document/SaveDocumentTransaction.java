package lish.backend.document;

import java.util.Collection;

import lish.backend.common.NextNumberTransaction;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.purchase.Bill;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.util.IdUtils;

/**
 * Saves a document, first giving it a free number if new and, for business documents,
 * recalculating stored values. The status hooks return null, which turns the status check off.
 */
public class SaveDocumentTransaction<DOCUMENT extends Document<DOCUMENT, P>, P extends DocumentPosition<P, DOCUMENT>> extends SaveDboTransaction<DOCUMENT> {
	private static final long serialVersionUID = 1L;

	public SaveDocumentTransaction(DOCUMENT document) {
		super(document);
	}

	protected Collection<? extends Enum<?>> getPreconditionStatus() {
		return null;
	}

	protected Collection<? extends Enum<?>> getPostconditionStatus() {
		return null;
	}

	@Override
	protected void preProcess(DOCUMENT document) {
		if (document instanceof BusinessDocument) {
			BusinessDocument businessDocument = (BusinessDocument) document;
			businessDocument.value = businessDocument.calcValues().valueInclVat();
		}
		if (document instanceof Invoice) {
			((Invoice) document).positions.forEach(p -> p.value = p.calculateValue());
		}

		// Numbering runs after the values are computed, and for a bill also covers each linked
		// purchase, so those get numbers too. A new purchase of a bill takes the bill's supplier,
		// address and total: its prices, rounded to cents from the values entered, need not add
		// up to it, so a total amount position then holds the bill's total (where the prices
		// include VAT, as the bill's total does).
		setNumber(document);
		if (document instanceof Bill bill) {
			bill.purchases.stream().filter(bp -> bp.purchase.id == null).forEach(bp -> {
				bp.purchase.supplier = bill.supplier;
				bp.purchase.address = bill.address;
				if (bill.value != null && bp.purchase.pricesInclVat() && bp.purchase.sumPositionValues().compareTo(bill.value) != 0) {
					PurchasePosition total = new PurchasePosition();
					total.pos = -1;
					total.type = BusinessPosition.PositionType.totalAmount;
					total.setDocument(bp.purchase);
					total.price = bill.value;
					bp.purchase.positions.add(total);
				}
				bp.purchase.value = bp.purchase.calcValues().valueInclVat();
			});
			bill.purchases.forEach(bp -> setNumber(bp.purchase));
		}
	}
	
	private void setNumber(Document<?, ?> document) {
		if (document.id == null) {
			// A new document keeps its given number unless it is null, "UNSET" or already used by
			// another document of the same class.
			if (document.number == null || document.number.equals("UNSET") || !numberAvailable(document)) {
				// Draws numbers until one is unused, so numbers taken by hand are skipped instead
				// of duplicated.
				do {
					document.number = new NextNumberTransaction(Numbering.NumberType.valueOf(document.getClass())).execute();
				} while(!numberAvailable(document));
			}
		}
	}

	/**
	 * True when no stored document of the same class has this number.
	 */
	private boolean numberAvailable(Document<?, ?> document) {
		return count(document.getClass(), By.field(((Document) document.getKeys()).number, document.number)) == 0;
	}

	@Override
	protected String checkQuery() {
		return "SELECT id, " + $(((Document) dbo$).lastUpdate) + ", " + $(((Document) dbo$).lastChangeUser) + ", " + $(((Document) dbo$).getStatusKey()) + " FROM " + $(((Document) dbo$).getClass()) + " WHERE id = ?";
	}

	@Override
	protected void check(DOCUMENT dbo) {
		// Skipped when the subclass returns null, so by default any status may be saved.
		if (getPreconditionStatus() != null) {
			Object status = Keys.getProperty(((Document) dbo$).getStatusKey()).getValue(dbo);
			if (!getPreconditionStatus().contains(status)) {
				throw new RuntimeException("Unerlaubter Status " + status + " auf " + dbo.getClass().getSimpleName() + " mit id " + IdUtils.getId(dbo));
			}
		}
	}
}

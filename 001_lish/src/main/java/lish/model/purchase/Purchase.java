/*
 * Models a purchase order to a supplier whose lines are `PurchasePosition`s. `PurchaseStatus` is
 * mapped to and from the generic `DocumentStatus` through `MAP_PURCHASE_STATUS`. The supplier is
 * the document's person, chosen with the `Person.SUPPLIER` criteria. Intakes and bills are loaded
 * as related documents. Cancelling runs `PurchaseCancelTransaction` in the backend. It re-reads
 * the purchase, requires status open, cancels that purchase's open intakes, marks the purchase
 * cancelled and returns a fresh copy.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.finance.BillCreator;
import lish.frontend.purchase.PurchaseConfirmationCreator;
import lish.frontend.purchase.PurchaseEditor;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;

public final class Purchase extends BusinessDocument<Purchase, PurchasePosition> {
	public static final Purchase $ = Keys.of(Purchase.class);

	public static enum PurchaseStatus {

		/**
		 * Entwurf
		 */
		draft,

		/**
		 * Bestellt
		 */
		open,

		/**
		 * Abgelehnt
		 */
		rejected,

		/**
		 * Quantitaeten zum Teil eingegangen.
		 */
		partly,

		/**
		 * Quantitaeten alle eingegangen.
		 */
		closed,

		/**
		 * Set by `PurchaseCancelTransaction`; once cancelled, the detail actions no longer offer
		 * cancel.
		 */
		cancelled
		;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		if (Keys.isKeyObject(this)) {
			// On the key object, returns the "documentStatus" method key instead of a value.
			return Keys.methodOf(this, "documentStatus");
		}
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// Converts the generic status back into a `PurchaseStatus` using the purchase-specific
		// map.
		status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_PURCHASE_STATUS);
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	/**
	 * Drives `isClosed`, the detail actions and the checks in the cancel transaction.
	 */
	@NotEmpty
	public PurchaseStatus status;

	@Override
	public PurchasePosition getPositionKeys() {
		return PurchasePosition.$;
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.SUPPLIER;
	}

	@Override
	public PersonView getPerson() {
		return supplier;
	}

	@Override
	public void setPerson(PersonView person) {
		this.supplier = person;
	}

	public enum PurchaseType {
		delivery,
		direct
	}

	@Comment("Könnte sein dass das nicht mehr gebraucht wird, weil es einfach nur eine Art von Einkauf gibt")
	@Deprecated
	public PurchaseType purchaseType = PurchaseType.delivery;

	public PersonView supplier;

	public Stock.StockRef toStock;

	/**
	 * Kept apart from `isClosed()`, which looks only at `status`.
	 */
	public Boolean closed;

	public LocalDate dateClosedAccounting;

	@Size(255)
	public String purchaseReference; // freies Referenzfeld vom Lieferanten

	public LocalDate dateSentSupplier;

	public LocalDate dateProposedDelivery;

	/**
	 * Shown only while `isClosed()` is true, that is while the status is closed.
	 */
	@Visible("isClosed")
	public transient Stock stock;

	public transient List<Intake> intakes;

	public boolean isClosed() {
		return this.status == PurchaseStatus.closed;
	}

	@Override
	public void init() {
		super.init();
		// After the inherited initialisation, a new purchase starts with a value of zero instead
		// of null.
		this.value = BigDecimal.ZERO;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);

		// Added after the inherited actions: a purchase confirmation, and a bill based on this
		// purchase.
		actions.add(new PurchaseConfirmationCreator());
		actions.add(new BillCreator(BillCreator.BillCreatorType.basedOnPurchase));
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Drafts can only be deleted (the business document adds that action), cancelled purchases
		// get neither action, every other status gets cancel.
		if (status != PurchaseStatus.draft && status != PurchaseStatus.cancelled) {
			actions.add(new PurchaseCancelAction());
		}
	}

	@Override
	public AbstractDocumentEditor<?, ?> createEditor() {
		return new PurchaseEditor();
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Related intakes come first, then bills, each loaded by `DocumentLoader` for this
		// purchase.
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Intake.class, this)));
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Bill.class, this)));
	}

	/**
	 * Detail action that cancels the selected purchase in the backend and hands the reloaded
	 * purchase to the finished listener.
	 */
	public static class PurchaseCancelAction extends DocumentPage.DocumentAction<Purchase> {
		@Override
		public void run() {
			var purchase = Backend.execute(new PurchaseCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(purchase);
		}

		@Override
		public boolean accept(DocumentStatus status) {
			// Accepts only the generic open status, matching the check in the transaction.
			return status == DocumentStatus.open;
		}

		public record PurchaseCancelTransaction(Purchase purchase) implements Transaction<Purchase> {
			@Override
			public Purchase execute() {
				// Re-reads the purchase so the checks and updates use the stored state rather than
				// the caller's copy.
				var purchase = repository().read(Purchase.class, this.purchase.id);

				if (purchase.status == PurchaseStatus.cancelled) {
					// Cancelling twice returns the purchase unchanged instead of failing.
					return purchase;
				}
				if (purchase.status != PurchaseStatus.open) {
					throw new IllegalStateException("Einkauf muss Status 'offen' haben, nicht: " + purchase.status);
				}

				// suche alle offenen Wareneingaenge
				var openIntakes = repository().find(Intake.class, By.field(Intake.$.purchase, purchase).and(By.field(Intake.$.status, Intake.IntakeStatus.open)));
				// Only intakes of this purchase with status open are cancelled; other intakes are
				// left as they are.
				for (var intake : openIntakes) {
					intake.status = Intake.IntakeStatus.cancelled;
					repository().update(intake);
				}

				purchase.status = PurchaseStatus.cancelled;
				repository().update(purchase);
				// Reads again so the caller receives the version as stored after the update.
				return repository().read(Purchase.class, this.purchase.id);
			}
		}

	}

}

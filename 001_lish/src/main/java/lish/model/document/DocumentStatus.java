package lish.model.document;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;

import org.minimalj.model.Keys;

/**
 * The status common to all documents. Each document has its own status enum whose constants
 * carry the names of these constants: the maps join them by name, and so does reading the status
 * column of any document into a DocumentView.
 */
public enum DocumentStatus {
	/**
	 * Every constant of each document's own status enum needs a namesake here. Statuses are joined
	 * by name, and the map fields build at class initialization.
	 */
	draft, sent, open, avi, processing, partly, accepted, rejected, paid, closed, replaced, cancelled,

	// only a filter: every status that still needs work
	notDone;

	/**
	 * Statuses after which nothing is left to do; getNotDoneStatusArray returns those the notDone
	 * filter excludes.
	 */
	private static final Set<DocumentStatus> DONE = Set.of(accepted, rejected, paid, closed, replaced, cancelled);

	public static final Map<Offer.OfferStatus, DocumentStatus> MAP_OFFER_STATUS = map(Offer.OfferStatus.class);
	public static final Map<Sale.SaleStatus, DocumentStatus> MAP_SALE_STATUS = map(Sale.SaleStatus.class);
	public static final Map<Delivery.DeliveryStatus, DocumentStatus> MAP_DELIVERY_STATUS = map(Delivery.DeliveryStatus.class);
	public static final Map<Invoice.InvoiceStatus, DocumentStatus> MAP_INVOICE_STATUS = map(Invoice.InvoiceStatus.class);
	public static final Map<Purchase.PurchaseStatus, DocumentStatus> MAP_PURCHASE_STATUS = map(Purchase.PurchaseStatus.class);
	public static final Map<Intake.IntakeStatus, DocumentStatus> MAP_INTAKE_STATUS = map(Intake.IntakeStatus.class);
	public static final Map<Reminder.ReminderStatus, DocumentStatus> MAP_REMINDER_STATUS = map(Reminder.ReminderStatus.class);
	public static final Map<Relocation.RelocationStatus, DocumentStatus> MAP_RELOCATION_STATUS = map(Relocation.RelocationStatus.class);

	/**
	 * Keyed by enum class, so get() can find the map from any status constant. A status enum
	 * missing here makes get() throw NullPointerException.
	 */
	public static final Map<Class<? extends Enum<?>>, Map<? extends Enum<?>, DocumentStatus>> MAPS = Map.of(
			Offer.OfferStatus.class, MAP_OFFER_STATUS,
			Sale.SaleStatus.class, MAP_SALE_STATUS,
			Delivery.DeliveryStatus.class, MAP_DELIVERY_STATUS,
			Invoice.InvoiceStatus.class, MAP_INVOICE_STATUS,
			Purchase.PurchaseStatus.class, MAP_PURCHASE_STATUS,
			Intake.IntakeStatus.class, MAP_INTAKE_STATUS,
			Reminder.ReminderStatus.class, MAP_REMINDER_STATUS,
			Relocation.RelocationStatus.class, MAP_RELOCATION_STATUS);

	private static <E extends Enum<E>> Map<E, DocumentStatus> map(Class<E> statusClass) {
		Map<E, DocumentStatus> map = new EnumMap<>(statusClass);
		for (E status : statusClass.getEnumConstants()) {
			// valueOf throws IllegalArgumentException when the name has no namesake, and
			// DocumentStatus then fails to initialize.
			map.put(status, DocumentStatus.valueOf(status.name()));
		}
		return map;
	}

	/**
	 * @return the common status of the status of a document, null for null
	 */
	public static DocumentStatus get(Enum<?> status) {
		// getDeclaringClass, not getClass: a constant with a body is a subclass and would miss its
		// key.
		return status != null ? MAPS.get(status.getDeclaringClass()).get(status) : null;
	}

	/**
	 * @return the status of the document's own enum that corresponds to the common status, null if
	 *         there is none
	 */
	public static <E extends Enum<E>> E set(DocumentStatus documentStatus, Map<E, DocumentStatus> map) {
		// Returns the first match. In the maps built above each common status matches at most one
		// constant, since they join by name.
		for (Map.Entry<E, DocumentStatus> entry : map.entrySet()) {
			if (entry.getValue() == documentStatus) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the statuses that the filter notDone excludes, as constants of the document's own
	 *         status enum (the column holds only those)
	 */
	public static Object[] getNotDoneStatusArray(Class<? extends Document<?, ?>> clazz) {
		// The status key of the key object is cast to an enum constant; its class picks the map.
		Map<? extends Enum<?>, DocumentStatus> map = MAPS.get(((Enum<?>) Keys.of(clazz).getStatusKey()).getDeclaringClass());
		// Returns the done statuses, as the document's own constants; the filter leaves rows with
		// these out.
		return map.entrySet().stream().filter(e -> DONE.contains(e.getValue())).map(Map.Entry::getKey).toArray();
	}

	/**
	 * Objects.equals, so two nulls count as equal and pass.
	 */
	public static void assertStatus(String context, Enum<?> expected, Enum<?> actual) {
		if (!Objects.equals(expected, actual)) {
			throw new IllegalStateException(context + ": Status " + expected + " erwartet, nicht " + actual);
		}
	}
}

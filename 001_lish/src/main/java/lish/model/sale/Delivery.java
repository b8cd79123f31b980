/*
 * Models a delivery document that belongs to one sale. It holds the status, stock hints and texts,
 * and it builds its positions from the sale's positions. In a typical flow, deliveryFromSale
 * creates the delivery, then findStockTrxs loads the picked quantities, then postProcess returns a
 * clone that keeps only positions with a nonzero selected quantity, with one position per serial
 * number. updateBundleAndParts marks the bundle rows and links each part row to the non-part row
 * before it; postProcess runs it first, and validate relies on the links it sets. The transient
 * fields hold editor choices (closing, delete and storno actions, selections) that are not stored.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.stock.RelatedStockTrxLoader;
import lish.frontend.document.Calculation;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.sale.DeliveryPage;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.stock.DeliveryDeleteEditor;
import lish.frontend.stock.DeliveryStornoCreator;
import lish.frontend.stock.PickingEditor;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.admin.User;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

/**
 * Lieferung an den Kunden.
 */
public class Delivery extends Document<Delivery, DeliveryPosition> implements Document.DocumentWithTexts, Rendering, Validation {

	/**
	 * Key object for this class; property references such as $.status and $.positions used below
	 * go through it.
	 */
	public static final Delivery $ = Keys.of(Delivery.class);
	
	@NotEmpty
	public Sale sale;	
	
	public Delivery() {
		// used by Persistence
	}
	
	/**
	 * New deliveries start as open unless deliveryFromSale or setDocumentStatus overrides the
	 * status.
	 */
	@NotEmpty
	@Comment("Status 'tbd' darf keine Positionen besitzen")
	public DeliveryStatus status = DeliveryStatus.open;
	public enum DeliveryStatus {
		draft,
		open,
		processing,
		closed,
		cancelled
	}
	
	public DeliveryCondition deliveryCondition;
	
	@Comment("Dieser user bearbeitet das Picking (hat Status auf picking gesetzt)")
	public User user;

	@Comment("Vorschlag woher die Artikel geholt werden sollen")
	public Stock.StockRef fromStock;
	
	@Comment("Nur gesetzt falls Status 'progress'")
	public Stock.StockRef pickingStock;

	@Comment("Lieferzeit, nur verwendet falls in Settings so konfiguriert")
	@Size(5)
	public LocalTime time;

	public final DocumentTexts documentTexts = new DocumentTexts();
		
	// Transient
	
	public transient Selection<Delivery> deliverySelection;
	
	@Enabled("!stayOpen")
	@Visible("createInvoiceVisible")
	public transient Boolean createInvoice;
	
	public transient ClosingAction closingAction;
	public enum ClosingAction {
		stayOpen,
		close,
		closeAsPart
	}
	
	public transient DeliveryDeleteAction deleteAction;
	public enum DeliveryDeleteAction {
		addToOtherDelivery,
		reduceSale,
	}
	
	public transient DeliveryStornoAction stornoAction;
	public enum DeliveryStornoAction {
		redoDelivery,
		closeSale,
		reduceSale,
		cancelSale,
	}
	
	@Enabled("deleteActionAddToOtherDelivery")
	public transient Selection<Delivery> otherDeliverySelection;
	public transient List<Delivery> otherOpenDeliveries;
	public transient boolean hasOtherOpenDeliveries;
	
	@Override
	public Delivery getKeys() {
		return $;
	}
	
	@Override
	public DeliveryPosition getPositionKeys() {
		return DeliveryPosition.$;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}
	
	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object this returns a method key for documentStatus instead of reading the
		// field; on real instances the DeliveryStatus is mapped to the shared DocumentStatus
		// through MAP_DELIVERY_STATUS.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentStatus");
		return DocumentStatus.MAP_DELIVERY_STATUS.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus documentStatus) {
		// The reverse mapping through the same map, so a DocumentStatus round-trips to the
		// matching DeliveryStatus.
		this.status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_DELIVERY_STATUS);
	}
	
	@Override
	public PersonView getPerson() {
		// The person always comes from the sale's customer, so sale must be set before this is
		// called.
		return sale.customer;
	}

	/**
	 * The customer is derived from the sale, so this setter leaves the delivery unchanged.
	 */
	@Override
	public void setPerson(PersonView person) {
	}

	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public String getAddressDisplay() {
		// The fallback order is the delivery's own address, then the sale's address, then null
		// when neither is available.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "addressDisplay", this.address);
		if (this.address != null) return this.address;
		if (sale != null) return sale.address;
		return null;
	}
	
	@Override
	public Document.DocumentTexts getDocumentTexts() {
		return documentTexts;
	}
	
	public boolean fromStockVisible() {
		// The stock hint is offered while no sale is chosen yet, or when the sale contains
		// stockable articles.
		return sale == null || sale.hasStockables;
	}
	
	public boolean stayOpen() {
		return closingAction == ClosingAction.stayOpen;
	}

	public boolean createInvoiceVisible() {
		// The invoice checkbox appears only for sales paid by invoice that are not yet fully
		// invoiced; sale must be non-null.
		return !isInvoiced() && sale.paymentType == Person.PaymentType.invoice;
	}

	public boolean deleteActionAddToOtherDelivery() {
		return deleteAction == DeliveryDeleteAction.addToOtherDelivery;
	}
	
	/**
	 * Copies the sale reference, then lets Document.from copy the common document fields.
	 */
	public void from(Delivery delivery) {
		this.sale = delivery.sale;
		super.from(delivery);
	}

	public void from(Sale sale) {
		this.sale = sale;
		super.from(sale);
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new DocumentPdfAction(null));
		actions.add(new ProcessDeliveryEditor());
		// Picking needs at least one stock, so its editor is added only when stocks exist.
		if (Stock.stocksAvailable()) {
			actions.add(new PickingEditor());
		}
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Beyond the default enabling rule, invoicing is allowed only while some position is not
		// fully invoiced, and returns only for closed deliveries.
		actions.add(new InvoiceCreator() {	
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled && !Delivery.this.isInvoiced());
			}
		});
		actions.add(new ReturnCreator() {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled && Delivery.this.status == DeliveryStatus.closed);
			}
		});
		actions.add(new DeliveryStornoCreator());
		actions.add(new DeliveryDeleteEditor());
	}

	@Override
	public DeliveryEditor createEditor() {
		return new DeliveryEditor();
	}

	@Override
	public DeliveryPage createPage(List<DocumentView> allDocuments) {
		return new DeliveryPage(this, allDocuments);
	}
	
	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Collects invoices, sales and stock transactions that refer to this delivery, and, when
		// exactly one sale is found, the other deliveries of that sale.
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Invoice.class, this)));

		List<DocumentView> sales = Backend.execute(new DocumentLoader(Sale.class, this));
		relatedDocuments.addAll(sales);
		
		relatedDocuments.addAll(Backend.execute(new RelatedStockTrxLoader(this)));
		
		// Suche andere Lieferungen zur selben Bestellung falls es nur eine hat
		if (sales.size() == 1) {
			// A bare Sale carrying only the id serves as the reference for loading that sale's
			// deliveries.
			Sale sale = new Sale();
			sale.id = sales.get(0).id;
			List<DocumentView> deliveries = Backend.execute(new DocumentLoader(Delivery.class, sale));
			// This delivery is filtered out by id, so this.id must be non-null here.
			deliveries.stream().filter(view -> !this.id.equals(view.id)).forEach(relatedDocuments::add);
		}
	}

	public static Delivery deliveryFromSale(Sale sale) {
		// Bundle part positions are added to the sale first so that the loop below also turns them
		// into delivery positions.
		sale.addBundlePartPositions();
		
		Delivery delivery = new Delivery();
		delivery.init();
		delivery.from(sale);
		// The sale's document status is mapped onto the matching delivery status.
		delivery.setDocumentStatus(sale.getDocumentStatus());
		delivery.date = sale.date;
		delivery.email = sale.email;

		for (SalePosition salePosition : sale.positions) {
			// Each sale position yields at most one delivery position; non-article items yield
			// none.
			delivery.positions.addAll(DeliveryPosition.from(sale, salePosition));
		}
		// The back-reference to the delivery is set only after all positions exist.
		delivery.positions.forEach(p -> p.delivery = delivery);
		
		return delivery;
	}
	
	
	public boolean isInvoiced() {
		// True when no position has an invoiced quantity below its ordered quantity, and also true
		// when there are no positions. For example, qty 5 with 3 invoiced gives false.
		return positions.stream().noneMatch(p -> p.salePosition.qtyInvoiced.compareTo(p.salePosition.qty) < 0);
	}

	// The charge column is shown only if at least one position carries a charge.
	public boolean hasCharges() {
		return positions.stream().anyMatch(p -> p.articleCharge != null && p.articleCharge.isCharge());
	}

	public void findStockTrxs() {
		// Resets pickedQty first so that repeated calls do not add the same transactions twice.
		positions.forEach(p -> p.pickedQty = BigDecimal.ZERO);
		for (DeliveryPosition deliveryPosition : positions) {
			// Runs one query per position for picking transactions that reference the position's
			// id, and sums their toQty.
			List<StockTrx> pickStockTrx = Backend.find(StockTrx.class, By.field(StockTrx.$.documentPosition, deliveryPosition.id).and(By.field(StockTrx.$.type, StockTrxType.picking)));
			for (StockTrx stockTrx : pickStockTrx) {
				deliveryPosition.pickedQty = deliveryPosition.pickedQty.add(stockTrx.toQty);
			}
		}
		// For example, qty 10 with 4 picked gives remainingQty 6 and therefore a preselected
		// selectedQty of 6. A null qty gives 0.
		positions.forEach(p -> p.remainingQty = p.qty != null ? p.qty.subtract(p.pickedQty) : BigDecimal.ZERO);
		// Bundle rows lose pickedQty only after remainingQty is computed, so their remaining
		// quantity still reflects qty.
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.pickedQty = null);
		positions.forEach(p -> p.selectedQty = p.remainingQty);
	}

	public Delivery postProcess() {
		// This must run first, because the steps below read isBundle and bundlePosition.
		updateBundleAndParts();

		// Bundle position haben immer qty 0 (bei der Lieferung, aber nicht beim Verkauf)
		positions.stream().filter(p -> p.isBundle).forEach(p -> p.qty = BigDecimal.ZERO);

		// Anteile bei Teilen des gleichen Bundles: Adjustierung der selected qty
		positions.stream().filter(p -> p.bundlePosition != null).forEach(p -> p.bundlePosition.selectedQty = Calculation.divide(p.selectedQty, p.salePosition.qty));
		
		// Nur Positionen übernehmen, die auch nicht 0 Menge haben
		Delivery delivery = CloneHelper.clone(this);
		// For a new delivery where the user chose an existing delivery in deliverySelection, the
		// clone takes that delivery's id.
		if (delivery.id == null && delivery.deliverySelection != null) {
			delivery.id = delivery.deliverySelection.selectedValue.id;
		}
		
		// Only the clone's list is rebuilt; this delivery's positions stay untouched and are the
		// source for the loop.
		delivery.positions.clear();
		for (DeliveryPosition deliveryPosition : positions) {
			// Null and zero quantities are dropped; negative quantities are kept.
			if (deliveryPosition.selectedQty != null && deliveryPosition.selectedQty.signum() != 0) {
				DeliveryPosition position = CloneHelper.clone(deliveryPosition);
				position.delivery = delivery;
				// The clone's qty becomes the selected quantity, so a partial pick of 2 out of 6
				// yields a position with qty 2.
				position.qty = deliveryPosition.selectedQty;
				
				// A chosen stock line overrides the position's stock hint and its charge.
				if (deliveryPosition.stockQtySelection != null && deliveryPosition.stockQtySelection.selectedValue != null) {
					position.stock = deliveryPosition.stockQtySelection.selectedValue.stock;
					position.articleCharge = deliveryPosition.stockQtySelection.selectedValue.articleCharge;
				}
				
				if (deliveryPosition.serialNumbers == null) {
					delivery.positions.add(position);
				} else {
					// Pro Seriennummer eine Position mit qty 1
					for (String serialNumber : deliveryPosition.serialNumbers) {
						// Each serial number gets its own clone with qty 1, so three serial
						// numbers yield three positions.
						DeliveryPosition positionSerialNumber = CloneHelper.clone(position);
						positionSerialNumber.qty = BigDecimal.ONE;
						
						// An existing ArticleCharge with this serial number is reused; otherwise a
						// new, unsaved one is built for the unpacked article, keeping the selected
						// charge value.
						ArticleCharge articleCharge = Backend.findFirst(ArticleCharge.class, By.field(ArticleCharge.$.serialNumber, serialNumber));
						if (articleCharge == null) {
							articleCharge = new ArticleCharge();
							articleCharge.article = positionSerialNumber.salePosition.article.getUnpackedArticle();
							if (positionSerialNumber.articleCharge != null) articleCharge.charge = positionSerialNumber.articleCharge.charge;
							articleCharge.serialNumber = serialNumber;
						}
						positionSerialNumber.articleCharge = articleCharge;
						
						delivery.positions.add(positionSerialNumber);
					}
				}
			}
		}
		return delivery;
	}
	
	public void updateBundleAndParts() {
		// Runs only to the second-to-last position, since each step looks at the next one; the
		// last position keeps its previous isBundle. For example, [A, part, part, B] marks only A
		// as a bundle.
		for (int i=0; i<positions.size()-1; i++) {
			DeliveryPosition position = positions.get(i);
			position.isBundle = position.salePosition.type != BusinessPosition.PositionType.articlePart
					&& positions.get(i+1).salePosition.type == BusinessPosition.PositionType.articlePart;
		}
		// Holds the latest non-part row; part rows that come before any non-part row get a null
		// bundlePosition.
		DeliveryPosition bundle = null;
		for (int i=0; i<positions.size(); i++) {
			DeliveryPosition position = positions.get(i);
			if (position.salePosition.type == BusinessPosition.PositionType.articlePart) {
				position.bundlePosition = bundle;
			} else {
				bundle = position;
			}
		}
	}
	
	/**
	 * Checks that all parts of one bundle are picked in the same proportion. For example, parts
	 * with qty 4 and 6 and selected 2 and 3 share 0.5 and pass; selected 2 and 2 give 0.5 versus
	 * 0.33333333 and fail.
	 */
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> validationMessages = new ArrayList<>();
		int index = 0;
		for (DeliveryPosition p : positions) {
			if (p.bundlePosition != null && p.selectedQty != null) {
				// Shares are cut to 8 decimals rounding down, and BigDecimal.divide throws on
				// zero, so a part's qty must be non-null and nonzero.
				BigDecimal share = p.selectedQty.divide(p.qty, 8, RoundingMode.DOWN);
				for (DeliveryPosition other : positions) {
					if (p != other && other.bundlePosition != null && other.selectedQty != null && EqualsHelper.equalsById(other.bundlePosition, p.bundlePosition)) {
						BigDecimal otherShare = other.selectedQty.divide(other.qty, 8, RoundingMode.DOWN);
						if (share.compareTo(otherShare) != 0) {
							Validator.IndexProperty indexProperty = new Validator.IndexProperty(index);
							validationMessages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty($.positions), new ChainedProperty(indexProperty, Keys.getProperty(DeliveryPosition.$.selectedQty))), "Anteil ist nicht bei allen Bestandteilen gleich"));
							// At most one message is added per position, even when it differs from
							// several sibling parts.
							break;
						}
					}
				}
			}
			// The index counts every position, so it matches the list index the message points to.
			index++;
		}
		return validationMessages;
	}

	@Override
	public CharSequence render() {
		// The status label is looked up under the resource key "DocumentStatus." plus the status
		// name, for example "DocumentStatus.open".
		return number + " (" + Resources.getString(DocumentStatus.class.getSimpleName() + "." + status.name()) + ")";
	}
}

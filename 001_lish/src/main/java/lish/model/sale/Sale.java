/*
 * Models a sales order: its customer, payment type, invoiced and paid totals and line positions,
 * plus transient state that only the editor fills in. Computed getters check Keys.isKeyObject
 * first, and on the key object they return a method key that names the properties the value
 * depends on. Otherwise they compute the value from the fields. The boolean methods are referenced
 * by name from @Visible and @Enabled annotations. fromOffer builds a sale from an offer, and
 * addBundlePartPositions expands bundle articles into part rows. SaleCancelTransaction reverses
 * open invoices and cancels open deliveries before it marks the sale cancelled.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.document.EmailLoader;
import lish.backend.document.SalePositionProgressLoader;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.document.DocumentPage.DocumentAction;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.sale.InvoiceCancellationCreator.InvoiceCancellationTransaction;
import lish.frontend.sale.InvoiceCreator;
import lish.frontend.sale.SaleConfirmationCreator;
import lish.frontend.sale.SaleEditor;
import lish.frontend.sale.SaleEditor.SaleEditorTransaction;
import lish.frontend.stock.ProcessSaleDeliveryEditor;
import lish.frontend.stock.ReturnCreator;
import lish.model.article.Article;
import lish.model.article.ArticlePart;
import lish.model.common.Numbering.NumberType;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.document.Document.DocumentDeleteAction;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.document.DocumentView.DocumentType;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.person.Person.PaymentType;
import lish.model.person.PersonView;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.Invoice.InvoiceStatus;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

public class Sale extends BusinessDocument<Sale, SalePosition> implements Validation {

	public enum SaleStatus {
		draft,
		open,
		processing,
		partly,
		closed,
		cancelled;
	}

	public enum SaleType {
		delivery, // Lieferauftrag
		direct, // Verkauf ab Lager (nur für Artikel)
		project,
		service; // Service Auftrag
	}

	public static final Sale $ = Keys.of(Sale.class);

	public static final LocalDate UNSET_DATE = LocalDate.of(2000, 1, 1);

	public SaleType saleType = SaleType.delivery;

	@NotEmpty
	public SaleStatus status = SaleStatus.open;

	public PersonView customer;

	@Comment("Das Enddatum eines Projekts oder eines Verleihs")
	public LocalDate toDate;

	@Decimal(2)
	@Enabled(value = "false")
	@Visible(value = "!isDraft")
	@NotEmpty(zeroAllowed = true)
	@Comment("Vorberechneter Wert, damit nicht jedesmal die vorhandenen Rechnungen gesucht werden m\u00fcssen. Berechnung \u00fcber SaleInvoiceValuesUpdateTransaction")
	public BigDecimal valueInvoiced = BigDecimal.ZERO;

	/**
	 * Together with value, this feeds getValueOpen. It is read-only in the form and hidden while
	 * the sale is a draft.
	 */
	@Decimal(2)
	@Enabled(value = "false")
	@Visible(value = "!isDraft")
	@NotEmpty(zeroAllowed = true)
	public BigDecimal valuePaid = BigDecimal.ZERO;

	/**
	 * The payment type is locked as soon as the editor has found an existing invoice for this
	 * sale.
	 */
	@Enabled(value = "!hasInvoice")
	public PaymentType paymentType = PaymentType.invoice;

	@Visible(value = "invoiceAddressVisible")
	@Size(1023)
	@Comment("Leer bedeutet dass die Auftragsadresse verwendet werden soll")
	public String invAddress;
	
	@Visible(value = "createOpenInvoice")
	@Comment("Der englisch korrekte Begriff w\u00e4re paymentTerm")
	public Integer paymentInDays;

	/**
	 * These transient flags are not stored, so they stay false unless the editor has set them.
	 */
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasInvoice;
	
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasPaidInvoice;
	
	@Comment("Ermittelt in SaleEditor.initializeObject")
	public transient boolean hasExactOpenInvoice;
	
	@Comment("Alle zu diesem Auftrag vorhandenen Lieferungen")
	public transient List<Delivery> deliveries;
	
	@Comment("Die einzige oder die vom Benutzer ausgew\u00e4hlte Lieferung")
	public transient Delivery delivery;
	
	@Visible(value = "createOpenInvoice")
	public transient Discount discount;

	@Visible(value = "accountVisible")
	public transient Selection<Account> account;
	
	@Comment("Bei einer Retournierung: Wohin sollen die Artikel zur\u00fcckgelegt werden")
	public transient Stock.StockRef toStock;
	
	public transient List<SaleEditPaymentType> paymentTypes;

	@Comment("Im SaleConfirmationCreator gew\u00e4hlt: Auftragsbest\u00e4tigung per Mail senden")
	public transient Boolean sendMail;

	
	@Override
	public Sale getKeys() {
		return $;
	}

	@Override
	public SalePosition getPositionKeys() {
		return SalePosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object this returns a method key. Otherwise it translates the sale-specific
		// status into the shared DocumentStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		}
		return DocumentStatus.get(status);
	}

	@Override
	public void setDocumentStatus(DocumentStatus newStatus) {
		// This is the reverse mapping, from DocumentStatus back to SaleStatus through the sale
		// status map.
		this.status = DocumentStatus.set(newStatus, DocumentStatus.MAP_SALE_STATUS);
	}
	
	
	@Override
	public PersonView getPerson() {
		return customer;
	}
	
	@Override
	public void setPerson(PersonView person) {
		customer = person;
		// The tariff is copied from the customer. Clearing the customer leaves the previous tariff
		// in place.
		if (customer != null) {
			tariff = customer.tariff;
		}
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	
	public boolean hasInvoice() {
		return hasInvoice;
	}
	
	/**
	 * Used for visibility of the fields needed to create an open invoice.
	 */
	public boolean createOpenInvoice() {
		// This is only true for invoice payment that has no invoice yet, paid or not. With
		// checkout, for example, it is false, which hides paymentInDays and discount.
		return paymentType == PaymentType.invoice && !hasInvoice && !hasPaidInvoice;
	}
	
	@Visible("hasManyDeliveries")
	public Selection<Delivery> getDeliverySelection() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "deliverySelection", $.deliveries, $.delivery);
		}
		// The options are all loaded deliveries, and the current one is preselected. The setter
		// stores only the chosen delivery and leaves the list untouched.
		return new Selection<>(delivery, deliveries);
	}

	public void setDeliverySelection(Selection<Delivery> deliverySelection) {
		this.delivery = deliverySelection.selectedValue;
	}
	
	@Visible("hasDelivery")
	public String getDeliveryAddress() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "deliveryAddress");
		}
		// With no deliveries the result is null, and with one it is that delivery's address. With
		// several it is the shared address, or "many" as soon as two addresses differ. For
		// addresses A, A, B the result is "many", and for A, A it is A.
		if (deliveries == null || deliveries.isEmpty()) {
			return null;
		} else if (deliveries.size() == 1) {
			return deliveries.get(0).address;
		} else {
			String addr = null;
			for (Delivery d : deliveries) {
				if (addr == null) {
					addr = d.address;
				} else if (!StringUtils.equals(addr, d.address)) {
					return "many";
				}
			}
			return addr;
		}
	}
	
 	@Decimal(2)
 	public BigDecimal getValueOpen() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "valueOpen", value, valuePaid);
		}
		// The open amount is the total value minus what has been paid, for example 100.00 - 40.00
		// = 60.00.
		return Calculation.subtract(value, valuePaid);
	}
 	
	/**
	 * Apart from none, these constants mirror PaymentType by name. paymentType() maps by name, so
	 * each such constant needs a PaymentType of the same name, or valueOf throws
	 * IllegalArgumentException.
	 */
	public enum SaleEditPaymentType {
		checkout,
		invoice,
		prepayment,
		batch,
		none;
		
		public PaymentType paymentType() {
			if (this == none) {
				return null;
			} else {
				return PaymentType.valueOf(name());
			}
		}
		
	}

	@Visible("paymentTypeSelectionVisible")
	public Selection<SaleEditPaymentType> getPaymentTypeSelection() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "paymentTypeSelection", $.paymentType);
		}
		// A null payment type is shown as none, and any other type as its same-named edit
		// constant. The offered choices are the paymentTypes list, and the selection is only
		// visible when that list is set.
		if (paymentType == null) {
			return new Selection<>(SaleEditPaymentType.none, paymentTypes);
		} else {
			return new Selection<>(SaleEditPaymentType.valueOf(paymentType.name()), paymentTypes);
		}
	}

	public void setPaymentTypeSelection(Selection<SaleEditPaymentType> paymentTypeSelection) {
		// Choosing none, or nothing, stores a null payment type, which also hides the invoice
		// address.
		this.paymentType = paymentTypeSelection.selectedValue != null ? paymentTypeSelection.selectedValue.paymentType() : null;
	}

	
	// for visibility
	
	public boolean paymentTypeSelectionVisible() {
		return paymentTypes != null;
	}
	
	
	public boolean hasDelivery() {
		return saleType == SaleType.delivery;
	}
	
	public boolean hasManyDeliveries() {
		// Several deliveries only matter for delivery-type sales, and the selection appears only
		// when more than one delivery is loaded.
		return hasDelivery() && deliveries != null && deliveries.size() > 1;
	}

	public boolean isDraft() {
		return status == SaleStatus.draft;
	}
	
	public boolean invoiceAddressVisible() {
		return paymentType != PaymentType.batch && paymentType != null;
	}

	public boolean doCreatePayment() {
		// calcValues is evaluated on each call. A checkout sale whose total including VAT is zero
		// or negative gets no payment.
		return paymentType == PaymentType.checkout && calcValues().valueInclVat().signum() > 0;
	}

	public boolean accountVisible() {
		return (paymentType == PaymentType.checkout || paymentType == PaymentType.invoice || paymentType == PaymentType.prepayment) && !hasPaidInvoice;
	}
	
	/**
	 * This is a small view of a sale that carries only its id, number and date. The copy
	 * constructor takes them from a loaded sale.
	 */
	public static class SaleId implements View<Sale> {
		public Integer id;
		public String number;
		public LocalDate date;
		
		public SaleId() {
			// let the default constructor exist
		}
		
		public SaleId(Sale sale) {
			this.id = sale.id;
			this.number = sale.number;
			this.date = sale.date;
		}
	}
	
	/**
	 * The header is copied from the offer. The status is then forced to open, a new sale number is
	 * drawn from the backend and the date is set to today. Each offer position becomes a new
	 * SalePosition that is linked to this sale before it is copied.
	 */
	public static Sale fromOffer(Offer offer) {
		Sale sale = new Sale();
		sale.from(offer);
		sale.saleType = offer.saleType;
		sale.status = SaleStatus.open;
		sale.number = Backend.execute(new NextNumberTransaction(NumberType.sale));
		sale.date = LocalDate.now();
		
		for (OfferPosition offerPosition : offer.positions) {
			SalePosition salePosition = new SalePosition();
			salePosition.sale = sale;
			salePosition.copy(offerPosition);
			sale.positions.add(salePosition);
		}
		
		return sale;
	}

	@Override
	protected void updatePositionValues(BigDecimal reductionFactor) {
		// The reduction factor is passed on to every position, and each position computes its own
		// base-currency value.
		positions.forEach(p -> p.updateValue(reductionFactor));
	}
	
	public void removeEmptyPositions() {
		this.positions.removeIf(p -> p.isEmpty());
	}
	
	/**
	 * A part row that is reached directly by the loop does not follow a bundle, so it is removed.
	 * The index is decremented so that the next row is not skipped. Parts that already follow a
	 * bundle are kept as they are and are not rebuilt from the article definition.
	 */
	public void addBundlePartPositions() {
		for (int i=0; i<positions.size(); i++) {
			SalePosition position = positions.get(i);
			if (position.type == PositionType.articlePart) {
				positions.remove(position); // remove parts that were created before
				--i;
			} else if (position.getArticle() != null) {
				Article article = position.getArticle().getArticle();
				if (article.isBundle()) {
					// only create parts that don't exist so far ( = index i + 1)
					boolean partsAlreadyExist = false;
					int j = i + 1;
					// This counts the part rows directly after the bundle. For [B, P1, P2, T], j
					// ends at 3, so i becomes 2 and the loop continues at T.
					while (j < positions.size() && positions.get(j).type == PositionType.articlePart) {
						++j;
						partsAlreadyExist = true;
					}
					if (partsAlreadyExist) {
						// continue with the position following the existing parts
						i = j - 1;
						continue;
					}
					
					for (int k = 0; k < article.parts.size(); k++) {
						ArticlePart part = article.parts.get(k);
						
						// The document is detached before cloning, so the copy does not drag the
						// whole sale along. Afterwards it is set again on both the original and
						// the clone.
						Sale sale = position.getDocument();
						position.setDocument(null); // clone the position without its document
						SalePosition newPosition = CloneHelper.clone(position);
						position.setDocument(sale);
						newPosition.setDocument(sale);

						Article partArticle = ViewUtils.viewed(part.part);
						// setArticle replaces the cloned account with the part's revenue account.
						// The quantity comes from the part definition, and the price is cleared on
						// the part row.
						newPosition.setArticle(partArticle, part.qty); // use part quantity
						newPosition.type = PositionType.articlePart;
						newPosition.price = null;
						newPosition.qty = part.qty;
						if (partArticle.articleBase.isArticle()) {
							// Available stock is queried through the backend for each part, but
							// only when the part's base is a real article.
							newPosition.availableQty = Backend.execute(new DocumentEditor.StockAvailableTransaction(newPosition.article, position.getDocument()), true);
						}
						// Parts go directly after the bundle in definition order. For a bundle at
						// index 0 with two parts, they land at 1 and 2, and i moves to 2 so that
						// the loop resumes after them.
						positions.add(i + k + 1, newPosition);
					}
					i += article.parts.size();
				}
			}
		}
	}
	
	public List<ValidationMessage> validate()  {
		// A delivery sale with positions needs at least one article-type position whose article is
		// unset or a real article. A sale with no positions passes.
		if (saleType == SaleType.delivery && !positions.isEmpty()) {
			boolean hasPositionWithArticle = positions.stream().anyMatch(p -> 
				p.type == PositionType.article && (p.article == null || p.article.articleBase.isArticle()));
			if (!hasPositionWithArticle) {
				// When the rule fails, the same message is attached to the text field of every
				// position. A sale with three text rows, for example, gets three messages. Null is
				// returned when there is nothing to report.
				List<ValidationMessage> validationMessages = new ArrayList<>();
				for (int i=0; i<positions.size(); i++) {
					validationMessages.add(new ValidationMessage(
							new ChainedProperty(
									new ChainedProperty(Keys.getProperty($.positions), new Validator.IndexProperty(i)),
									Keys.getProperty(SalePosition.$.text)), 
							"F\u00fcr Lieferung muss min. 1 Artikel vorhanden sein."));
				}
				return validationMessages;
			}
		}
		return null;
	}
	
	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new SaleConfirmationCreator());
		actions.add(new ProcessSaleDeliveryAction());
		actions.add(new InvoiceCreator());
		actions.add(new PaymentEditor());
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		// Returns are offered only for closed sales. Enabling depends on the sale type: a delivery
		// sale needs exactly one related delivery, and that delivery must be closed. A direct sale
		// keeps the requested flag, and all other types stay disabled.
		if (status == SaleStatus.closed) {
			actions.add(new ReturnCreator() {
				@Override
				public void setEnabled(boolean enabled) {
					if (saleType == SaleType.delivery) {
						// The related documents are scanned again on each setEnabled call.
						List<DocumentView> relatedDocuments = getRelatedDocuments();
						List<DocumentView> deliveries = relatedDocuments.stream().filter(view -> view.documentType == DocumentType.Delivery).toList();
						if (deliveries.size() != 1) {
							// E.g. Monteurauftrag without delivery -> don't allow process return
							super.setEnabled(false);
						} else {
							DocumentView delivery = deliveries.get(0);
							super.setEnabled(delivery.status == DocumentStatus.closed);
						}
					} else if (saleType == SaleType.direct) {
						super.setEnabled(enabled);
					} else {
						// Monteurauftrag -> don't allow process return
						super.setEnabled(false);
					}
				}
			});
		}
		// A draft can be deleted, and a cancelled sale gets no detail action. Every other status
		// gets the cancel action, whose accept check limits it to open pages.
		if (status == SaleStatus.draft || status == SaleStatus.cancelled) {
			if (status == SaleStatus.draft) {
				actions.add(new DocumentDeleteAction());
			}
			// status cancelled: There should not be any action
		} else {
			actions.add(new SaleCancelAction());
		}
	}

	@Override
	public SaleEditor createEditor() {
		return new SaleEditor();
	}

	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Deliveries, invoices and emails are appended in that order to the caller's list.
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Delivery.class, this)));
		relatedDocuments.addAll(Backend.execute(new DocumentLoader(Invoice.class, this)));
		relatedDocuments.addAll(Backend.execute(new EmailLoader(this)));
	}

	public void loadProgress() {
		// Each position takes its delivered and invoiced quantities from the first progress entry
		// that has its id. A position without an entry keeps its current values.
		List<PositionQtyView> salePositionProgresses = Backend.execute(new SalePositionProgressLoader(this));
		for (SalePosition position : positions) {
			salePositionProgresses.stream().filter(p -> p.positionId.equals(position.id)).findFirst().ifPresent(progress -> {
				position.qtyDelivered = progress.qtyDelivered;
				position.qtyInvoiced = progress.qtyInvoiced;
			});
		}
	}

	/**
	 * The options are all liquid accounts. Checkout preselects the first cash account and invoice
	 * the first bank account. Any other type, or an empty preferred list, preselects nothing.
	 */
	public static Selection<Account> getAccountSelection(PaymentType paymentType) {
		List<Account> accounts = Account.get().liquide();
		List<Account> preferredAccounts = null;
		if (paymentType == PaymentType.checkout) {
			preferredAccounts = Account.get().cashAccounts();
		} else if (paymentType == PaymentType.invoice) {
			preferredAccounts = Account.get().bankAccounts();
		}
		Account firstAccount = preferredAccounts != null && !preferredAccounts.isEmpty() ? preferredAccounts.get(0) : null;
		return new Selection<>(firstAccount, accounts);
	}
	
	@Deprecated
	public static class SaleConfirmAction extends DocumentAction<Sale> {
		@Override
		public boolean accept(DocumentStatus pageStatus) {
			return pageStatus == DocumentStatus.draft;
		}

		/**
		 * This confirms a draft by setting it open and saving it through the editor transaction.
		 * The saved sale is handed to the finished listener.
		 */
		@Override
		public void run() {
			Sale sale = getSelectedObject();
			sale.status = SaleStatus.open;
			sale = Backend.execute(new SaleEditorTransaction(sale));
			getFinishedListener().accept(sale);
		}
	}
	
	public static class SaleCancelAction extends DocumentAction<Sale> {
		@Override
		public void run() {
			// The whole cancellation runs as one backend transaction, and the stored result is
			// passed to the listener.
			Sale sale = Backend.execute(new SaleCancelTransaction(getSelectedObject()));
			getFinishedListener().accept(sale);
		}
		@Override
		public boolean accept(DocumentStatus pageStatus) {
			return pageStatus == DocumentStatus.open;
		}
		
		public record SaleCancelTransaction(Sale sale) implements Transaction<Sale> {
			@Override
			public Sale execute() {
				// The sale is read again from the repository instead of trusting the object that
				// was passed in. A second cancel returns the sale unchanged. Any status other than
				// open or cancelled throws IllegalStateException.
				Sale sale = repository().read(Sale.class, this.sale.id);
				
				if (sale.status == SaleStatus.cancelled) {
					// Cancel ist idempotent.
					return sale;
				} else if (sale.status != SaleStatus.open) {
					throw new IllegalStateException("Verkauf muss Status 'offen' haben, nicht: " + sale.status);
				}
				
				// The invoices found are those linked to this sale through InvoiceSale rows, and
				// the limit Integer.MAX_VALUE means every match is read. Cancelled invoices are
				// skipped. An invoice that is no longer open, or one that belongs to several
				// sales, aborts with IllegalStateException. Every remaining open invoice is
				// reversed inside this same transaction.
				List<Invoice> invoices = sqlRepository().find(Invoice.class,
						"SELECT * FROM " + $(Invoice.class) + " i WHERE EXISTS (SELECT 1 FROM " + $(InvoiceSale.class) + " isa WHERE isa.id = i.id AND isa."
								+ $(InvoiceSale.$.sale) + " = ?)",
						Integer.MAX_VALUE, sale.id);
				for (Invoice invoice : invoices) {
					if (invoice.status == InvoiceStatus.cancelled) {
						continue;
					} else if (invoice.status != InvoiceStatus.open) {
						throw new IllegalStateException("Rechung " + invoice.number + " nicht mehr offen. Auftrag kann nicht storniert werden.");
					} else if (invoice.sales.size() > 1) {
						throw new IllegalStateException("Rechung " + invoice.number + " ist eine Sammelrechnung. Dazu ist Stornierung noch nicht m\u00f6glich.");
					}
					new InvoiceCancellationTransaction(invoice).execute();
				}
				// The reversals have written the sale's invoiced values, so the status is set on the stored sale.
				sale = repository().read(Sale.class, sale.id);
				// Only deliveries that are still open are cancelled, and deliveries in any other
				// status are left unchanged.
				List<Delivery> openDeliveries = repository().find(Delivery.class, By.field(Delivery.$.sale, sale).and(By.field(Delivery.$.status, DeliveryStatus.open)));
				for (Delivery delivery : openDeliveries) {
					delivery.status = DeliveryStatus.cancelled;
					repository().update(delivery);
				}
				sale.status = SaleStatus.cancelled;
				repository().update(sale);

				return repository().read(Sale.class, this.sale.id);
			}
		}
	}
	
	public static class ProcessSaleDeliveryAction extends DocumentAction<Sale> {
		@Override
		public void run() {
			// When the delivery editor finishes, the sale of the resulting delivery is reported as
			// the finished object.
			new ProcessSaleDeliveryEditor(getSelectedObject()).run(delivery -> {
				getFinishedListener().accept(delivery.sale);
			});
		}
		
		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.open || status == DocumentStatus.processing || status == DocumentStatus.partly;
		}
		
		@Override
		protected void updateEnabled(Object object) {
			// should only be runnable if type is delivery
			if ((object instanceof Sale sale && sale.saleType == SaleType.delivery) || 
					(object instanceof DocumentView view && view.saleType == SaleType.delivery)) {
				super.updateEnabled(object);
			} else {
				super.setEnabled(false);
			}
		}
	}

}

/*
 * Edits a sale and stores it together with its deliveries, then creates an invoice and books a
 * payment when the payment type calls for it. On load, initializeObject links each stored delivery
 * position to its sale position and derives the invoice flags and the allowed payment types. save
 * copies sale quantities into delivery positions, or adds new ones to the current delivery, then
 * runs SaleEditorTransaction on a clone of the sale. That transaction syncs delivery statuses and
 * deletes orphaned delivery positions in preProcess. In postProcess it saves each delivery, may
 * create an invoice and a payment, and re-reads the sale after each.
 */
package lish.frontend.sale;

import static org.minimalj.model.EnumUtils.valueList;
import static org.minimalj.model.validation.Validation.createInvalidValidationMessage;
import static org.minimalj.util.EqualsHelper.equalsById;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.PaymentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person.PaymentType;
import lish.model.sale.Delivery;
import lish.model.sale.Delivery.DeliveryStatus;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleEditPaymentType;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class SaleEditor extends DocumentEditor<Sale, SalePosition> {

	public SaleEditor() {
		super(Sale.$, SalePosition.$);
	}

	@Override
	public String getTitle() {
		// A stored sale (non-null id) gets a title with its number; an unsaved one uses the
		// superclass title.
		if (getObject().id != null) {
			return MessageFormat.format(Resources.getString(SaleEditor.class.getSimpleName() + ".title"), getObject().number);
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Sale> createForm() {
		Sale sale = getObject();
		// The form is always built with isNew false, and type, status and invoiced value are taken
		// once, so its layout reflects the sale as it was when the form was created.
		return new SaleForm(false, sale.saleType, sale.status, sale.valueInvoiced, () -> { updateQtyAvailable(); });
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		// Every loaded position gets a non-null empty list, which save uses to tell loaded
		// positions from positions added later, whose list stays null.
		sale.positions.forEach(sp -> sp.deliveryPositions = new ArrayList<>());

		if (sale.saleType == SaleType.delivery) {
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
			if (sale.deliveries.isEmpty()) {
				// With no stored delivery, one is built in memory from the sale; sale.delivery is
				// not set in this branch.
				sale.deliveries.add(Delivery.deliveryFromSale(sale));
			} else {
				// Each delivery position is attached to the sale position with the same id, while
				// the lowest delivery id is tracked.
				int minId = Integer.MAX_VALUE;
				for (Delivery delivery : sale.deliveries) {
					for (DeliveryPosition dp : delivery.positions) {
						for (SalePosition salePosition : sale.positions) {
							if (equalsById(dp.salePosition, salePosition)) {
								salePosition.deliveryPositions.add(dp);
							}
						}
					}
					minId = Math.min(minId, delivery.id.intValue());
				}
				final int minIdFinal = minId;
				// The delivery with the lowest id becomes sale.delivery; for deliveries 12 and 7
				// that is 7.
				sale.delivery = sale.deliveries.stream().filter(d -> d.id.equals(minIdFinal)).findFirst().orElseThrow(IllegalStateException::new);
				sale.deliveries.forEach(d -> { d.updateBundleAndParts(); });
			}
		}

		// An unsaved sale has no invoices, so both flags are false.
		List<DocumentView> invoices = sale.id != null ? Backend.execute(new DocumentLoader(Invoice.class, sale)) : List.of();
		sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != DocumentStatus.cancelled);
		sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == DocumentStatus.paid || i.status == DocumentStatus.open && !EmptyObjects.isEmpty(i.valuePaid));
		// compareTo ignores scale, so open values 60 and 40.00 match a sale value of 100. With no
		// open invoice the sum is zero, which matches only a zero sale value.
		sale.hasExactOpenInvoice = invoices.stream().filter(i -> i.status == DocumentStatus.open).map(DocumentView::getValueOpen).reduce(BigDecimal.ZERO, BigDecimal::add).compareTo(sale.value) == 0;

		// A paid invoice leaves only checkout; an unpaid invoice allows checkout or invoice;
		// otherwise every enum value is offered. A closed sale always gets these three.
		if (sale.status != SaleStatus.closed) {
		if (sale.hasPaidInvoice) {
			sale.paymentTypes = List.of(SaleEditPaymentType.checkout);
		} else if (sale.hasInvoice) {
			sale.paymentTypes = List.of(SaleEditPaymentType.checkout, SaleEditPaymentType.invoice);
		} else {
			sale.paymentTypes = valueList(SaleEditPaymentType.class);
		}
		} else {
			sale.paymentTypes = List.of(SaleEditPaymentType.invoice, SaleEditPaymentType.checkout, SaleEditPaymentType.none);
		}

		sale.account = Sale.getAccountSelection(sale.paymentType);
	}

	@Override
	protected void validateDocument(Sale object, List<ValidationMessage> result) {
		super.validateDocument(object, result);

		if (object.getDocumentStatus() == null) {
			result.add(Validation.createEmptyValidationMessage(Sale.$.getDocumentStatus()));
		}
		
		// With several deliveries, a new position (id null or not positive) is only accepted if
		// the selected delivery is still open or draft.
		if (object.hasManyDeliveries()) {
			boolean hasNewPosition = object.positions.stream().anyMatch(p -> p.id == null || p.id <= 0);
			DeliveryStatus deliveryStatus = object.getDeliverySelection().selectedValue.status;
			
			if (hasNewPosition && deliveryStatus != DeliveryStatus.open && deliveryStatus != DeliveryStatus.draft) {
				result.add(createInvalidValidationMessage(Sale.$.getDeliverySelection()));
			}
		}

		if (object.accountVisible()) {
			// An account is required only for a positive total including VAT, so a total of -20
			// needs none; a chosen account must also match the sale currency.
			if (object.calcValues().valueInclVat().signum() > 0) {
				Validation.validateNotEmpty(object, result, Sale.$.account);
			}
			if (object.account != null && object.account.selectedValue != null && !StringUtils.equals(object.account.selectedValue.currency, object.currency)) {
				result.add(createInvalidValidationMessage(Sale.$.account));
			}
		}
	}

	@Override
	protected Sale save(Sale sale) {
		for (SalePosition sp : sale.positions) {
			if (sp.deliveryPositions != null) {
				// Only positions with exactly one delivery position are updated; positions split
				// over several deliveries keep their delivery quantities.
				if (sp.deliveryPositions.size() == 1) {
					DeliveryPosition dp = sp.deliveryPositions.get(0);
					if (sp.type != PositionType.articlePart) {
						dp.qty = sp.qty;
					} else {
						// An article part walks back to the nearest preceding non-part position,
						// its bundle, and scales by it: part qty 2 in a bundle of qty 3 gives 6.
						int i = sale.positions.indexOf(sp);
						while (sale.positions.get(i).type == PositionType.articlePart) i--;
						SalePosition bundlePosition = sale.positions.get(i);
						dp.qty = sp.qty.multiply(bundlePosition.qty);
					}
				}
			} else if (sale.delivery != null) {
				// Positions added after loading have a null list and get new delivery positions on
				// the current delivery, if there is one.
				sale.delivery.positions.addAll(DeliveryPosition.from(sale, sp));
			}
		}
		return Backend.execute(new SaleEditorTransaction(sale));
	}

	public static class SaleEditorTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;
		/**
		 * The initializer runs after super(...) returns. A non-null list is the clone's own list,
		 * so the delivery added in the constructor also lands in dbo.deliveries.
		 */
		private List<Delivery> deliveries = dbo.deliveries != null ? dbo.deliveries : new ArrayList<>();
		
		public SaleEditorTransaction(Sale sale) {
			super(CloneHelper.clone(sale));
			if (dbo.saleType == SaleType.delivery && deliveries.isEmpty()) {
				deliveries.add(Delivery.deliveryFromSale(dbo));
			}
		}

		@Override
		protected void preProcess(Sale sale) {
			// Pruning before the orphan check below means delivery positions of removed empty
			// positions are deleted too.
			sale.removeEmptyPositions();
			super.preProcess(sale);
			for (Delivery d : deliveries) {
				// A draft sale forces its deliveries to draft; otherwise draft deliveries become
				// open and other statuses stay.
				if (sale.status == SaleStatus.draft) {
					d.status = DeliveryStatus.draft;
				} else if (d.status == DeliveryStatus.draft) {
					d.status = DeliveryStatus.open;
				}
				// Delete delivery positions whose sale position no longer exists.
				// Taken off the list too, so saving the delivery later does not store them again.
				for (DeliveryPosition dp : new ArrayList<>(d.positions)) {
					boolean deleted = !sale.positions.stream().anyMatch(sp -> equalsById(dp.salePosition, sp));
					if (deleted) {
						repository().delete(dp);
						d.positions.remove(dp);
					}
				}
			}
		}

		@Override
		protected Sale postProcess(Sale sale, Object id) {
			for (Delivery delivery : deliveries) {
				// Each delivery is stored in its own SaveDocumentTransaction.
				new SaveDocumentTransaction<>(delivery).reload(false).execute();
			}
			// Draft sales skip invoicing. For others the flags are recomputed from the stored
			// invoices rather than taken from the edited object.
			if (!sale.isDraft()) {
				List<DocumentView> invoices = new DocumentLoader(Invoice.class, sale).execute();
				sale.hasInvoice = invoices.stream().anyMatch(i -> i.status != DocumentStatus.cancelled);
				sale.hasPaidInvoice = invoices.stream().anyMatch(i -> i.status == DocumentStatus.paid || i.status == DocumentStatus.open && !EmptyObjects.isEmpty(i.valuePaid));

				// An invoice is created only when no non-cancelled invoice exists and the payment
				// type is checkout, invoice or prepayment.
				boolean createInvoice = !sale.isDraft() && !sale.hasInvoice && (sale.paymentType == PaymentType.checkout || sale.paymentType == PaymentType.invoice || sale.paymentType == PaymentType.prepayment);
				boolean createPayment = !sale.isDraft() && !sale.hasPaidInvoice && sale.paymentType == PaymentType.checkout;
				
				if (createInvoice) {
					// Account and discount are taken from the clone that was saved before the
					// invoice is built from the sale.
					sale.account = dbo.account;
					sale.discount = dbo.discount;
					new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
					// Re-read so the returned sale includes what invoice creation changed.
					sale = repository().read(Sale.class, sale.id);
				}
				
				if (createPayment) {
					// A payment is booked for each invoice in the list loaded above that is open,
					// on the account chosen in the clone and dated with the sale date.
					for (DocumentView invoiceView : invoices) {
						if (invoiceView.status == DocumentStatus.open) {
							Invoice invoice = read(Invoice.class, invoiceView.id);
							new PaymentTransaction(dbo.account.selectedValue, sale.date, null, invoice, null).execute();
						}
					}
					sale = repository().read(Sale.class, sale.id);
				}
			}
			
			return sale;
		}
	}
}

/*
 * Creates a new sale from the NewSaleEditModel choices and saves it with SaleCreatorTransaction.
 * initializeObject derives the type, status, payment type, account, delivery, positions, customer
 * data and discount. The transaction clones the sale and, for deliveries, derives a delivery
 * before anything is saved. After saving the sale it stores that delivery and, for non-draft sales
 * paid by invoice, checkout or prepayment, creates an invoice and rereads the sale.
 */
package lish.frontend.sale;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Objects;

import lish.backend.document.SaveDocumentTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.admin.Settings;
import lish.model.document.BusinessPosition;
import lish.model.finance.Discount;
import lish.model.person.Person;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class SaleCreator extends DocumentEditor<Sale, SalePosition> {
	/**
	 * Required and never null; subclasses read it for their own initialisation.
	 */
	protected final NewSaleMenu.NewSaleEditModel newSaleEditModel;

	public SaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(Sale.$, SalePosition.$);
		this.newSaleEditModel = Objects.requireNonNull(newSaleEditModel);
	}
	
	@Override
	public String getTitle() {
		// The closed title takes precedence, even in subclasses; the plain creator title is used
		// only for SaleCreator itself, and subclasses otherwise fall back to the inherited title.
		if (newSaleEditModel.deliveryClosed) {
			return MessageFormat.format(Resources.getString("SaleCreator.title.closed"), Rendering.render(newSaleEditModel.newSaleType));	
		} else if (getClass() == SaleCreator.class) {
			return MessageFormat.format(Resources.getString("SaleCreator.title"), Rendering.render(newSaleEditModel.newSaleType));
		} else {
			return super.getTitle();
		}
	}

	@Override
	protected Form<Sale> createForm() {
		boolean isNew = true;
		Sale sale = getObject();
		// The form is always built in new mode, with a callback that refreshes available
		// quantities.
		return new SaleForm(isNew, sale.saleType, sale.status, null, () -> updateQtyAvailable());
	}

	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		
		sale.saleType = newSaleEditModel.newSaleType;
		// Direct sales and sales created already closed start closed. Others take their status
		// from settings: startDraft and proposeDraft give draft, proposeOpen gives open, and any
		// other setting leaves the status null.
		if (!newSaleEditModel.isDirect() && !newSaleEditModel.deliveryClosed) {
			Sale.SaleStatus status;
			switch (Settings.get().saleCreateStatus) {
			case startDraft:
			case proposeDraft:
				status = Sale.SaleStatus.draft;
				break;
			case proposeOpen:
				status = Sale.SaleStatus.open;
				break;
			default:
				status = null;
			}
			sale.status = status;
		} else {
			sale.status = Sale.SaleStatus.closed;
		}
		
		// For example, direct with none gives no payment type, service gives none, and a delivery
		// with prepayment checked gives prepayment, otherwise invoice.
		if (newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.paymentType = newSaleEditModel.paymentType.getPaymentType();
		} else if (newSaleEditModel.newSaleType == Sale.SaleType.project || newSaleEditModel.newSaleType == Sale.SaleType.service) {
			sale.paymentType = null;
		} else {
			sale.paymentType = newSaleEditModel.prepayment ? Person.PaymentType.prepayment : Person.PaymentType.invoice;
		}
		sale.paymentTypes = new ArrayList<>(EnumUtils.valueList(Sale.SaleEditPaymentType.class));
		// The account is chosen from the payment type, so it must be set after the payment type.
		sale.account = Sale.getAccountSelection(sale.paymentType);
		
		// The delivery copies the sale's status, so it is built after the status has been decided.
		if (newSaleEditModel.newSaleType == Sale.SaleType.delivery || newSaleEditModel.newSaleType == Sale.SaleType.direct) {
			sale.delivery = new Delivery();
			sale.delivery.init();
			sale.delivery.from(sale);
			sale.delivery.setDocumentStatus(sale.getDocumentStatus());
		}
		
		// Positions from the dialog replace the defaults entirely; each one is linked back to this
		// sale before it is added.
		if (newSaleEditModel.positions != null && !newSaleEditModel.positions.isEmpty()) {
			sale.positions.clear();
			
			for (NewSaleMenu.NewSalePosition newSalePosition : newSaleEditModel.positions) {
				SalePosition salePosition = new SalePosition();
				salePosition.sale = sale;
				salePosition.setArticle(newSalePosition.article(), newSalePosition.qty());
				BusinessPosition.addPosition(sale.positions, salePosition);
			}
		}
		
		// Customer email and address are copied onto the sale, and the payment term is taken only
		// when the customer has one.
		if (newSaleEditModel.customer != null) {
			sale.setPerson(newSaleEditModel.customer);
			sale.email = newSaleEditModel.customer.email;
			sale.address = newSaleEditModel.customer.address.toLine();
			if (newSaleEditModel.customer.getPaymentInDays() != null) {
				sale.paymentInDays = newSaleEditModel.customer.getPaymentInDays();
			}
		}
		
		sale.discount = Discount.getPresetDiscount();
	}

	@Override
	protected Sale save(Sale sale) {
		return Backend.execute(new SaleCreatorTransaction(sale));
	}
	
	public static class SaleCreatorTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
		private static final long serialVersionUID = 1L;

		private Delivery delivery;
		private final boolean createInvoice;
		private final Discount discount;

		public SaleCreatorTransaction(Sale sale) {
			// The transaction works on a clone, so the delivery derived below comes from the
			// sale's state at construction.
			super(CloneHelper.clone(sale));
			if (dbo.saleType == Sale.SaleType.delivery) {
				delivery = Delivery.deliveryFromSale(dbo);
			}
			
			// A delivery sale whose derived delivery has no positions is rejected before anything
			// is stored.
			if (delivery != null && delivery.positions.isEmpty()) {
				throw new IllegalArgumentException("Lieferung ohne Positionen ung\u00fcltig");
			}
			
			// Decided from the sale as passed in: an open sale paid by prepayment gives true,
			// while a draft or a sale with no payment type gives false.
			createInvoice = !sale.isDraft() && (sale.paymentType == Person.PaymentType.invoice || sale.paymentType == Person.PaymentType.checkout || sale.paymentType == Person.PaymentType.prepayment);
			// Kept so that postProcess can put the original discount back onto the saved sale
			// before invoicing.
			discount = sale.discount;
		}
		
		public boolean isCreateInvoice() {
			return createInvoice;
		}

		@Override
		protected void preProcess(Sale sale) {
			// Empty positions are dropped before the base preprocessing sees the sale.
			sale.removeEmptyPositions();
			super.preProcess(sale);
		}
		
		@Override
		protected Sale postProcess(Sale sale, Object id) {
			// The delivery and each of its positions' sale references are pointed at the saved
			// sale before the delivery is stored without reloading.
			if (delivery != null) {
				delivery.sale = sale;
				Sale savedSale = sale;
				delivery.positions.forEach(p -> p.salePosition.sale = savedSale);
				new SaveDocumentTransaction<>(delivery).reload(false).execute();
			}

			if (createInvoice) {
				sale.discount = discount;
				// The invoice takes the account chosen on the sale as it was before saving.
				sale.account = this.dbo.account;
				new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
				// Rereading returns the sale as changed by invoice creation instead of the stale
				// in-memory copy.
				sale = repository().read(Sale.class, sale.id);
			}
			return super.postProcess(sale, id);
		}
	}
}

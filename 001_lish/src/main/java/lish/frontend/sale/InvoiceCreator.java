/*
 * Creates an invoice for a selected sale or delivery. The editor is enabled only while the source
 * still has value left to invoice. initializeObject copies the source, fills the invoice header
 * and one position per source position via addPosition, and remembers the source and invoice type
 * for the title and form. On save, InvoiceCreatorTransaction stores the invoice, links it to the
 * sale, adds its quantities to the sale positions' invoiced quantities, books the invoice and
 * recomputes the sale's invoice values. The transaction can also be built straight from a Sale or
 * Delivery, without the editor.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;
import java.util.Objects;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.frontend.document.InvoiceForm;
import lish.model.address.Address;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentRef;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.Discount;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class InvoiceCreator extends DocumentEditor<Invoice, InvoicePosition> {
	
	/**
	 * Both fields are set only by initializeObject; before that the title is empty and save has no
	 * source document.
	 */
	private InvoiceForm.NewInvoiceType newInvoiceType;
	private Document<?, ?> invoicedDocument;
	
	public InvoiceCreator() {
		super(Invoice.$, InvoicePosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus documentStatus) {
		if (documentClass == Delivery.class || documentClass == Sale.class) {
			// Sales and deliveries qualify in any status except draft and cancelled; other classes
			// fall back to the base rule.
			return documentStatus != DocumentStatus.draft && documentStatus != DocumentStatus.cancelled;
		} else {
			return super.accept(documentClass, documentStatus);
		}
	}
	
	@Override
	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> documentClass, DocumentStatus documentStatus) {
		boolean enabled = accept(documentClass, documentStatus);
		if (enabled) {
			if (documentClass == Sale.class) {
				if (selectedObject instanceof DocumentView) {
					DocumentView documentView = (DocumentView) selectedObject;
					// Enabled only while less than the full value is invoiced. Example: value 100
					// and invoiced 100 compare to 0, so the action is disabled; invoiced 60
					// enables it.
					enabled = documentView.valueInvoiced.compareTo(documentView.value) < 0;
				} else if (selectedObject instanceof Sale) {
					Sale sale = (Sale) selectedObject;
					enabled = sale.valueInvoiced.compareTo(sale.value) < 0;
				}
			} else if (selectedObject instanceof Delivery) {
				Delivery delivery = (Delivery) selectedObject;
				enabled = delivery.sale.valueInvoiced.compareTo(delivery.sale.value) < 0;
			}
			
		}
		setEnabled(enabled);		
	}

	@Override
	public String getTitle() {
		if (newInvoiceType != null) {
			return MessageFormat.format(Resources.getString("InvoiceCreator.title"), Resources.getString(newInvoiceType.name()), invoicedDocument.number);
		} else {
			return "";
		}
	}
	
	@Override
	protected Form<Invoice> createForm() {
		return new InvoiceForm(newInvoiceType);
	}
	
	@Override
	protected void initializeObject(Invoice invoice, boolean isNew) {
		super.initializeObject(invoice, isNew);
		
		if (getSelectedDocument() instanceof Sale) {
			Sale sale = (Sale) getSelectedDocument();
			// The selection is cloned so that clearing related documents and loading progress do
			// not change the selected object.
			sale = CloneHelper.clone(sale);
			sale.relatedDocuments = null;

			invoice.positions.clear();
			invoice.from(sale);
			// Progress is loaded before the positions are copied, since addPosition reads each
			// sale position's delivered and invoiced quantities.
			sale.loadProgress();
			sale.positions.forEach(p -> addPosition(invoice, p));
			
			newInvoiceType = InvoiceForm.NewInvoiceType.sale;
			invoicedDocument = sale;
		} else if (getSelectedDocument() instanceof Delivery) {
			Delivery delivery = (Delivery) getSelectedDocument();
			delivery = CloneHelper.clone(delivery);
			delivery.relatedDocuments = null;
			invoice.positions.clear();
			invoice.from(delivery);
			delivery.positions.forEach(p -> addPosition(invoice, p));

			invoicedDocument = delivery;
			newInvoiceType = InvoiceForm.NewInvoiceType.delivery;
		}
		// The preset discount is applied whichever source was selected.
		invoice.discount = Discount.getPresetDiscount();
	}

	private static void addPosition(Invoice invoice, DocumentPosition<?, ?> documentPosition) {
		InvoicePosition invoicePosition = new InvoicePosition();
		if (documentPosition instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) documentPosition;
			invoicePosition.copy(salePosition);
			// A missing delivered quantity counts as zero; a delivery position passes only its own
			// quantity as delivered and leaves the invoiced quantity unset.
			invoicePosition.qtyDelivered = documentPosition.qtyDelivered != null ? documentPosition.qtyDelivered : BigDecimal.ZERO;
			invoicePosition.qtyInvoiced = salePosition.qtyInvoiced;
			invoicePosition.salePosition = salePosition;
		} else if (documentPosition instanceof DeliveryPosition) {
			DeliveryPosition deliveryPosition = (DeliveryPosition) documentPosition;
			invoicePosition.copy(deliveryPosition.salePosition);
			invoicePosition.qtyDelivered = deliveryPosition.qty;
			invoicePosition.salePosition = deliveryPosition.salePosition;
		}
		if (documentPosition instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) documentPosition;
			// A sale position is invoiced for what is still open, its quantity minus the already
			// invoiced one, e.g. 10 with 4 invoiced gives 6; a delivery position is invoiced for
			// its delivered quantity.
			invoicePosition.qty = Calculation.subtract(salePosition.qty, invoicePosition.qtyInvoiced);
		} else if (documentPosition instanceof DeliveryPosition) {
			invoicePosition.qty = invoicePosition.qtyDelivered;
		}
		// Numbering continues from the last position in the list, not the largest number: an empty
		// invoice starts at 1, and after positions 1, 2, 3 the next gets 4.
		invoicePosition.pos = invoice.positions.isEmpty() ? 1 : invoice.positions.get(invoice.positions.size()-1).pos + 1;
		
		invoicePosition.invoice = invoice;
		invoice.positions.add(invoicePosition);
	}
	
	@Override
	protected void validateDocument(Invoice object, List<ValidationMessage> validationMessages) {
		super.validateDocument(object, validationMessages);
		Address address = Address.of(object.address);
		// The address must yield both a zip and city line and names; if either is blank, the
		// address field is marked invalid.
		if (StringUtils.isBlank(address.getZipCity()) || StringUtils.isBlank(address.names)) {
			validationMessages.add(Validation.createInvalidValidationMessage(Invoice.$.address));
		}
	}
	
	@Override
	protected Invoice save(Invoice invoice) {
		// The source recorded by initializeObject goes with the invoice, so postProcess can find
		// the sale to update.
		return Backend.execute(new InvoiceCreatorTransaction(invoice, invoicedDocument));
	}

	
	public static class InvoiceCreatorTransaction extends SaveDocumentTransaction<Invoice, InvoicePosition> {
		private static final long serialVersionUID = 1L;
		private final Invoice invoice;
		private final Document<?, ?> invoicedDocument;

		public InvoiceCreatorTransaction(Delivery delivery) {
			// requireNonNull throws NullPointerException for a missing source before any invoice
			// is built.
			this(createInvoiceFromDelivery(Objects.requireNonNull(delivery)), delivery);
		}

		public InvoiceCreatorTransaction(Sale sale) {
			this(createInvoiceFromSale(Objects.requireNonNull(sale)), sale);
		}

		public InvoiceCreatorTransaction(Invoice invoice, Document<?, ?> invoicedDocument) {
			super(invoice);
			this.invoice = invoice;
			this.invoicedDocument = invoicedDocument;
		}

		/**
		 * Header data comes from the delivery's sale and the date from the delivery; the invoice
		 * starts open with one position per delivery position.
		 */
		private static Invoice createInvoiceFromDelivery(Delivery delivery) {
			Invoice invoice = new Invoice();
			invoice.date = delivery.date;
			invoice.from(delivery.sale);
			invoice.status = Invoice.InvoiceStatus.open;
			delivery.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}
		
		@Override
		protected void preProcess(Invoice invoice) {
			// The base preprocessing runs first; the invoice value must be set by then, since
			// requireNonNull below rejects a null value.
			super.preProcess(invoice);
			Sale sale = null;
			if (invoicedDocument instanceof Sale) {
				sale = (Sale) invoicedDocument;
			} else if (invoicedDocument instanceof Delivery) {
				Delivery delivery = (Delivery) invoicedDocument;
				sale = delivery.sale;
			}
			if (sale != null) {
				InvoiceSale invoiceSale = new InvoiceSale();
				invoiceSale.sale = ViewUtils.view(sale, new DocumentRef.SaleRef());
				invoiceSale.value = Objects.requireNonNull(invoice.value);
				// The invoice gets exactly one sale link, carrying the full invoice value; when no
				// sale is found, the sales list is left as it was.
				this.invoice.sales = List.of(invoiceSale);
			}
		}

		public static Invoice createInvoiceFromSale(Sale sale) {
			if (sale.isDraft()) {
				// Draft sales cannot be invoiced; the exception is thrown before anything is
				// built.
				throw new IllegalArgumentException("Zu einem Verkauf in Status Entwurf kann keine Rechnung erstellt werden");
			}
			Invoice invoice = new Invoice();
			invoice.date = sale.date;
			invoice.from(sale);
			// A sale that creates its payment directly yields an invoice that is already paid;
			// otherwise the invoice is open.
			invoice.status = (!sale.isDraft() && sale.doCreatePayment()) ? Invoice.InvoiceStatus.paid : Invoice.InvoiceStatus.open;
			invoice.account = sale.account != null ? sale.account.selectedValue : null;
			invoice.vatSpeciality = sale.vatSpeciality;
			sale.positions.forEach(p -> addPosition(invoice, p));
			return invoice;
		}
		
		@Override
		protected Invoice postProcess(Invoice savedInvoice, Object id) {
			Sale sale = null;
			if (invoicedDocument instanceof Sale) {
				sale = (Sale) invoicedDocument;
			} else if (invoicedDocument instanceof Delivery) {
				Delivery delivery = (Delivery) invoicedDocument;
				sale = delivery.sale;
			} else {
				// Only a Sale or a Delivery source is valid here.
				throw new IllegalArgumentException(invoicedDocument.getClass().getSimpleName());
			}
			
			// Each invoice position adds its quantity to the linked sale position's invoiced
			// quantity before the sale is saved; this reduces the open quantity that addPosition
			// offers next time.
			invoice.positions.forEach(p -> p.salePosition.qtyInvoiced = Calculation.add(p.salePosition.qtyInvoiced, p.qty));
			update(sale);
			
			// Booking works on the saved invoice and its result is returned; the sale's invoice
			// values are recomputed by id only after the sale update.
			savedInvoice = new AccountInvoiceTransaction<Invoice>(savedInvoice).execute();
			
			new SaleInvoiceValuesUpdateTransaction(sale.id).execute();
			
			return savedInvoice;
		}
	}
}

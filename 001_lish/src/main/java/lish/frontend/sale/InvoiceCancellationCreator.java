/*
 * Cancels an open or paid invoice. The editor shows the invoice in a read-only form without
 * related documents, skips validation, and on save runs InvoiceCancellationTransaction. The
 * transaction reverses the invoice and updates the invoice values of its sales. It then resets
 * each linked sale's invoiced quantities, depending on whether that sale still has other invoices
 * in status open, partly or paid. It returns the invoice as read back from the repository after
 * these changes.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.List;

import lish.backend.finance.DocumentStornoTransaction;
import lish.backend.finance.SaleInvoiceValuesUpdateTransaction;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

	public class InvoiceCancellationCreator extends DocumentEditor<Invoice, InvoicePosition> {
		
		
		public InvoiceCancellationCreator() {
			super(Invoice.$, InvoicePosition.$);
		}
		
		@Override
		protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus documentStatus) {
			// Only invoices qualify; any other document class or status disables the action.
			return documentClass == Invoice.class && (documentStatus == DocumentStatus.open || documentStatus == DocumentStatus.paid);
		}
		
		@Override
		public String getTitle() {
			return MessageFormat.format(Resources.getString("InvoiceCancellationCreator.title"), getObject().number);
		}
		
		@Override
		protected Form<Invoice> createForm() {
			return new BusinessDocumentForm<Invoice, InvoicePosition>(Invoice.$, false) {
				@Override
				protected void buildRelatedDocuments() {
					// no related documents shown
				}
			};
		}
		
		@Override
		protected void initializeObject(Invoice object, boolean isNew) {
			super.initializeObject(object, isNew);
		}
		
		@Override
		protected void validateDocument(Invoice object, List<ValidationMessage> validationMessages) {
			// no validation for a cancellation
		}
		
		
		@Override
		protected Invoice save(Invoice invoice) {
			return Backend.execute(new InvoiceCancellationTransaction(invoice));
		}
		
		public static record InvoiceCancellationTransaction(Invoice invoice) implements Transaction<Invoice> {
			@Override
			public Invoice execute() {
				// Reversal and the invoice value update run before any sale position is touched.
				new DocumentStornoTransaction(invoice).execute();
				SaleInvoiceValuesUpdateTransaction.updateForInvoice(invoice);
				for (InvoiceSale invoiceSale : invoice.sales) {
					// The InvoiceSale holds a view of the sale; viewed gives the full sale so its
					// positions can be changed and saved.
					Sale sale = ViewUtils.viewed(invoiceSale.sale);
					
					// Searches for invoices of this sale in status open, partly or paid.
					List<Invoice> otherInvoices = sqlRepository().find(Invoice.class, "SELECT * FROM " + $(Invoice.class) + " i WHERE EXISTS (SELECT 1 FROM " + $(InvoiceSale.class) + " sa WHERE sa.id = i.id AND sa." + $(InvoiceSale.$.sale) + " = ?) AND i." + $(Invoice.$.status) + " IN(" + $(Invoice.InvoiceStatus.open) + ", " + $(Invoice.InvoiceStatus.partly) + ", " + $(Invoice.InvoiceStatus.paid) + ")", Integer.MAX_VALUE, sale.id);
					// With no remaining invoice the invoiced quantity becomes zero; otherwise it
					// is set to null rather than recomputed here.
					if (otherInvoices.isEmpty()) {
						sale.positions.forEach(p -> p.qtyInvoiced = BigDecimal.ZERO);
					} else {
						sale.positions.forEach(p -> p.qtyInvoiced = null);
					}
					update(sale);
				}
				// The invoice is read back as stored after all updates, not returned as the
				// instance passed in.
				return read(Invoice.class, invoice.id);
			}
		}
	}

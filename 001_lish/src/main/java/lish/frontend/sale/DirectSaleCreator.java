/*
 * Creates direct sales from a NewSaleEditModel. initializeObject takes the payment type from the
 * model and derives the account choice from it, validation demands a customer and invoice address
 * only in some cases, and save runs DirectSaleTransaction with the chosen account. After saving,
 * finished opens a PDF, preferring the sale's single invoice. InvoiceCreator and ReceiptCreator
 * are preset variants that build their own edit model and clear the offered payment types.
 */
package lish.frontend.sale;

import java.util.List;

import lish.backend.document.DirectSaleTransaction;
import lish.backend.document.DocumentLoader;
import lish.model.admin.Settings;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class DirectSaleCreator extends SaleCreator {
	
	public DirectSaleCreator(NewSaleMenu.NewSaleEditModel newSaleEditModel) {
		super(newSaleEditModel);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
	
	@Override
	public String getTitle() {
		return Resources.getString(getClass());
	}
	
	@Override
    protected void validateDocument(Sale object, List<ValidationMessage> validationMessages) {
        // for direct sales the person for invoice address has to be
		// filled though it's sometimes not part of the sale (checkout)
		if (object.paymentType==Person.PaymentType.invoice || object.paymentType==null || Boolean.TRUE.equals(Settings.get().saleCustomerAddressNotEmpty)) {
	        validatePersonNotEmpty(object, validationMessages);
	        validateAddressNotEmpty(object, Sale.$.invAddress, validationMessages);
		}
    }
    
	@Override
	protected void initializeObject(Sale object, boolean isNew) {
		super.initializeObject(object, isNew);
		// The payment type must be set first, because the account selection on the next line is
		// derived from it.
		object.paymentType = newSaleEditModel.paymentType.getPaymentType();
		object.account = Sale.getAccountSelection(object.paymentType);
	}

	@Override
	protected Sale save(Sale object) {
		// The transaction receives the account currently selected in the sale's account selection.
		return Backend.execute(new DirectSaleTransaction(object, object.account.selectedValue));
	}

    @Override
    protected void finished(Sale sale) {
        List<DocumentView> invoices = Backend.execute(new DocumentLoader(Invoice.class, sale));
        // With exactly one invoice, that invoice is read in full and shown; with none or several,
        // the sale itself is shown as PDF.
        if (invoices.size() == 1) {
        	Invoice invoice = Backend.read(Invoice.class, invoices.get(0).id);
            Document.DocumentPdfAction.show(invoice);
        } else {
            Document.DocumentPdfAction.show(sale);
        }
    }
    
    // sale with payment type 'invoice'
    public static class InvoiceCreator extends DirectSaleCreator {
    	public InvoiceCreator() {
    		super(invoice());
    	}
    	
    	/**
    	 * Direct sale, delivery already closed, paid by invoice; ReceiptCreator reuses this model
    	 * and changes only the payment type.
    	 */
    	public static NewSaleMenu.NewSaleEditModel invoice() {
			NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
			newSaleEditModel.newSaleType = Sale.SaleType.direct;
			newSaleEditModel.deliveryClosed = true;
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.invoice;
			return newSaleEditModel;
		}

		@Override
		protected void initializeObject(Sale object, boolean isNew) {
			super.initializeObject(object, isNew);
			object.paymentTypes = null; // the customer pays by invoice, so no other payment type is offered
		}
    }
    
    // sale with payment type 'checkout'
    public static class ReceiptCreator extends DirectSaleCreator {
    	public ReceiptCreator() {
    		super(receipt());
    	}
    	
    	public static NewSaleMenu.NewSaleEditModel receipt() {
			// Starting from the invoice preset keeps the direct type and closed delivery; only the
			// payment type becomes checkout.
			NewSaleMenu.NewSaleEditModel newSaleEditModel = InvoiceCreator.invoice();
			newSaleEditModel.paymentType = NewSaleMenu.NewSaleEditModel.NewSalePaymentType.checkout;
			return newSaleEditModel;
		}

		@Override
		protected void initializeObject(Sale object, boolean isNew) {
			super.initializeObject(object, isNew);
			// As in InvoiceCreator, no alternative payment types are offered after the base
			// initialization.
			object.paymentTypes = null;
		}
    }
}

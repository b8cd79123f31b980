/*
 * Holds a document's id, number and date as a reference. Rendering shows only the number, so an
 * unset number renders as null. The nested classes bind this same shape as views of Sale and
 * Invoice.
 */
package lish.model.document;

import java.time.LocalDate;

import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;

/**
 * Reference to a document: stored as its id, shown by its number.
 */
public abstract class DocumentRef implements Rendering {

	public Integer id;

	@Size(32)
	public String number;

	public LocalDate date;

	@Override
	public CharSequence render() {
		return number;
	}

	public static class SaleRef extends DocumentRef implements View<Sale> {
		public static final SaleRef $ = Keys.of(SaleRef.class);
	}

	public static class InvoiceRef extends DocumentRef implements View<Invoice> {
		public static final InvoiceRef $ = Keys.of(InvoiceRef.class);
	}
}

/*
 * Links an invoice to one of the sales it bills, with the invoiced amount at two decimals, zero
 * allowed.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.document.DocumentRef;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

public class InvoiceSale {
	public static final InvoiceSale $ = Keys.of(InvoiceSale.class);

	public DocumentRef.SaleRef sale;
	
	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	public BigDecimal value;
}

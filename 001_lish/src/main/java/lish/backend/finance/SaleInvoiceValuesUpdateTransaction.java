package lish.backend.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Objects;

import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Sale;

import org.minimalj.transaction.Transaction;

/**
 * Berechnet die auf einem Verkauf vorberechneten Werte valueInvoiced und valuePaid aus seinen nicht
 * stornierten Rechnungen neu. Deckt eine Rechnung mehrere Verkäufe ab, zählt ihre Zahlung anteilig.
 */
public record SaleInvoiceValuesUpdateTransaction(Integer saleId) implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	public SaleInvoiceValuesUpdateTransaction {
		Objects.requireNonNull(saleId);
	}

	public static void updateForInvoice(Invoice invoice) {
		if (invoice.sales != null) {
			for (InvoiceSale invoiceSale : invoice.sales) {
				// This recomputes each covered sale completely, so repeating it gives the same
				// result.
				new SaleInvoiceValuesUpdateTransaction(invoiceSale.sale.id).execute();
			}
		}
	}

	@Override
	public Void execute() {
		// Only open, partly paid and paid invoices count; all other statuses are ignored.
		List<Invoice> invoices = sqlRepository().find(Invoice.class, "SELECT * FROM " + $(Invoice.class) + " i WHERE i." + $(Invoice.$.status) + " IN (" + $(Invoice.InvoiceStatus.open) + ", " + $(Invoice.InvoiceStatus.partly) + ", " + $(Invoice.InvoiceStatus.paid)
				+ ") AND EXISTS (SELECT 1 FROM " + $(InvoiceSale.class) + " sa WHERE sa.id = i.id AND sa." + $(InvoiceSale.$.sale) + " = ?)", Integer.MAX_VALUE, saleId);

		BigDecimal valueInvoiced = BigDecimal.ZERO;
		BigDecimal valuePaid = BigDecimal.ZERO;
		for (Invoice invoice : invoices) {
			for (InvoiceSale invoiceSale : invoice.sales) {
				// An invoice may also cover other sales; only this sale's share is added.
				if (invoiceSale.sale == null || !saleId.equals(invoiceSale.sale.id)) continue;
				valueInvoiced = valueInvoiced.add(invoiceSale.value);
				// An invoice with a zero or missing value adds nothing to valuePaid.
				if (invoice.valuePaid != null && invoice.value != null && invoice.value.signum() != 0) {
					// For example, an invoice of 300 with 200 for this sale and 150 paid adds 150
					// × 200 / 300 = 100.00. Rounding each share can make the shares differ by a
					// cent from the total.
					valuePaid = valuePaid.add(invoice.valuePaid.multiply(invoiceSale.value).divide(invoice.value, 2, RoundingMode.HALF_UP));
				}
			}
		}
		// Only the two columns are written, so the sale keeps its lastUpdate and an open editor of it stays valid.
		sqlRepository().execute("UPDATE " + $(Sale.class) + " SET " + $(Sale.$.valueInvoiced) + " = ?, " + $(Sale.$.valuePaid) + " = ? WHERE id = ?", valueInvoiced, valuePaid, saleId);
		return null;
	}
}

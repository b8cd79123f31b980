/*
 * Reverses every booking of a financial document that has not yet been reversed. It then resets
 * the document's paid value to zero and passes the document to AccountInvoiceTransaction.update.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.frontend.finance.FinancialDocument;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;

import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Transaction;

@Comment("Storniert alle Buchungen die ein FinancialDocument betreffen (Invoice oder Bill) und noch nicht storniert sind")
public record DocumentStornoTransaction(FinancialDocument<?, ?> document) implements Transaction<Void> {

	public DocumentStornoTransaction {
		Objects.requireNonNull(document);
	}

	@Override
	public Void execute() {
		// per query herausfinden ob da Buchungen sind
		// danach jeder einzeln stornieren
		String query = "SELECT * FROM " + $(AccountTrx.class) + " at WHERE at."
				+ $(AccountTrx.$.document) + " = ? AND at."
				+ $(AccountTrx.$.type) + " IN ("
				+ $(document.getAccountTrxType()) + ", "
				+ $(document.getVatAccountTrxType()) + ", "
				+ $(document.getPaymentAccountTrxType()) + ")"
				+ " AND NOT EXISTS ("
				+ "SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE s.id = at.id)";
		
		// The document's three booking types are written into the SQL itself, so only the document
		// id is bound. Integer.MAX_VALUE leaves the row count unlimited.
		List<AccountTrx> accountTrxs = sqlRepository().find(AccountTrx.class, query, Integer.MAX_VALUE, document.id);
		for (AccountTrx accountTrx : accountTrxs) {
			// Each booking is reversed by its own AccountStornoTransaction, with a text made of
			// "Stornierung" and the document number.
			new AccountStornoTransaction(accountTrx.id, "Stornierung " + document.number).execute();
		}

		// The paid value is cleared before update runs, so the document is stored with nothing
		// paid.
		document.valuePaid = BigDecimal.ZERO;
		AccountInvoiceTransaction.update(repository(), document, true);
		return null;
	}

}

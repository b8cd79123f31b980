/*
 * Loads the bookings of one invoice or bill by document id, limited to the booking types of that
 * document kind. Any other document class gives an empty list.
 */
package lish.backend.finance;

import java.util.List;

import lish.model.document.Document;
import lish.model.finance.AccountTrx;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public record DocumentAccountTrxLoader(ClassHolder<? extends Document<?, ?>> classHolder, Integer id) implements Transaction<List<AccountTrx>> {
	
	@Override
	public List<AccountTrx> execute() {
		Class<?> clazz = classHolder.getClazz();
		if (clazz == Invoice.class) {
			// The condition reads as document = id AND (invoice OR invoicePayment OR invoiceVat),
			// and the bill branch has the same shape.
			return find(AccountTrx.class,
					By.field(AccountTrx.$.document, id).and(
					By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.invoice).or(
					By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.invoicePayment).or(
					By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.invoiceVat)))));
		} else if (clazz == Bill.class) {
			return find(AccountTrx.class,
					By.field(AccountTrx.$.document, id).and(
					By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.bill).or(
					By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.billPayment).or(
					By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.billVat)))));
		} else {
			return List.of();
		}
	}
}

/*
 * Reverses a booked transaction. It clones the original, negates its amounts, books the copy
 * through AccountTransaction, and then stores an AccountStornoTrx under the original's id that
 * points to the new booking. The reversal is refused when the original is already reversed, does
 * not exist, or its business year is closed. The result is the id of the reversing transaction.
 */
package lish.backend.finance;

import java.util.Objects;

import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.BusinessYear;

import org.jetbrains.annotations.Nullable;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.DateUtils;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Buchung stornieren")
public record AccountStornoTransaction(Long trxId, @Nullable String description) implements Transaction<Long> {
	private static final long serialVersionUID = 1L;

    public AccountStornoTransaction {
		Objects.requireNonNull(trxId);
	}
	
	@Override
	public Long execute() {
		if (trxId == null) {
			throw new IllegalArgumentException("trxId muss angegeben werden");
		}
		
		// An AccountStornoTrx carries the id of the transaction it reverses, so finding one for
		// trxId means this transaction was already reversed. This check stops a second reversal.
		AccountStornoTrx existingAccountStornoTrx = read(AccountStornoTrx.class, trxId);
		if (existingAccountStornoTrx != null) {
			throw new IllegalArgumentException("Die zu stornierende Buchung " + trxId + " ist bereits storniert mit " + existingAccountStornoTrx.storno.id);
		}
		
		AccountTrx accountTrxForStorno = read(AccountTrx.class, trxId);
		if (accountTrxForStorno == null) {
			throw new IllegalArgumentException("Ursprüngliche Transaktion zur Stornierung nicht gefunden");
		}
		
		// Prüfe ob Buchungsjahr immer noch offen ist
		if (!BusinessYear.openAt(accountTrxForStorno.date)) {
			throw new IllegalArgumentException("Buchungsjahr geschlossen. Keine Stornierung mehr möglich für Buchung vom " + DateUtils.format(accountTrxForStorno.date));
		}
		
		// The original is cloned so the stored transaction is not changed. Clearing the id makes
		// the insert assign a new one. The new description may be null, in which case
		// AccountTransaction stores no text row.
		AccountTrx trx = CloneHelper.clone(accountTrxForStorno);
		trx.id = null;
		trx.amount = accountTrxForStorno.amount.negate();
		trx.description = description;
		// Both foreign-currency amounts are negated as well, so the reversal cancels the running
		// balances in both currencies.
		AccountTrxCcy trxCcy = read(AccountTrxCcy.class, accountTrxForStorno.id);
		if (trxCcy != null) {
			trxCcy = CloneHelper.clone(trxCcy);
			trxCcy.id = null;
			trxCcy.amountSollAccountCcy = trxCcy.amountSollAccountCcy.negate();
			trxCcy.amountHabenAccountCcy = trxCcy.amountHabenAccountCcy.negate();
		}
		// Booking through AccountTransaction means the reversal goes through the same checks,
		// running-balance updates and account updates as any other booking.
		trx.id = new AccountTransaction(trx, trxCcy).execute();

		AccountStornoTrx accountStornoTrx = new AccountStornoTrx();
		// The link row is keyed by the original id and points to the reversal. This is also what
		// the NOT EXISTS filters in the closing-date and opening-date queries use to ignore
		// reversed bookings.
		accountStornoTrx.id = accountTrxForStorno.id;
		accountStornoTrx.storno = ViewUtils.view(trx, new AccountTrx.AccountTrxRef());
		insert(accountStornoTrx);
		
		return trx.id;
	}

}

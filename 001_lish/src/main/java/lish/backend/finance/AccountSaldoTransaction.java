/*
 * Returns an account's balance in base currency or, with ccy, in the account's currency. With no
 * date it is the current value stored on the account; with a date it is the value the account
 * computes for that day from this transaction's repository.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Objects;

import lish.model.finance.Account;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.model.annotation.Comment;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Saldo eines Kontos an einem Tag, in Basiswährung oder (ccy) in der Währung des Kontos. Ohne Datum
 * der aktuelle Saldo.
 */
@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Liest den laufenden Saldo der letzten Buchung bis zum Datum, den AccountTransaction auf jeder Buchung führt")
public record AccountSaldoTransaction(@NotNull Account account, @Nullable LocalDate date, boolean ccy) implements Transaction<BigDecimal> {
	private static final long serialVersionUID = 1L;

	public AccountSaldoTransaction {
		Objects.requireNonNull(account);
	}

	@Override
	public BigDecimal execute() {
		if (date == null) {
			// The passed account may be an old copy, so the stored one is read again.
			Account current = read(Account.class, account.id);
			return ccy ? current.saldoCcy : current.saldo;
		}
		return ccy ? account.getSaldoCcy(repository(), date) : account.getSaldo(repository(), date);
	}
}

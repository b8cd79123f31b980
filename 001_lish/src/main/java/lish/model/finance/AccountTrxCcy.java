/*
 * Optional side row of an account transaction with its amounts and resulting balances in each
 * account's own currency. It is stored under the transaction's id, so the two join one to one.
 */
package lish.model.finance;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;

@Comment("Beträge und Saldi einer AccountTrx in der Währung der Konten. Nur vorhanden, wenn ein Konto nicht in Hauptwährung geführt wird")
public class AccountTrxCcy {
	public static final AccountTrxCcy $ = Keys.of(AccountTrxCcy.class);

	/**
	 * Not generated: set it to the transaction's id before storing, or the row is not found for
	 * that transaction.
	 */
	@AutoIncrement(false)
	@Comment("Die Id der zugehörigen AccountTrx")
	public Long id;

	@Decimal(2)
	@Comment("In Währung des Soll-Kontos, bei Storno negativ")
	public BigDecimal amountSollAccountCcy;

	@Decimal(2)
	@Comment("In Währung des Haben-Kontos, bei Storno negativ")
	public BigDecimal amountHabenAccountCcy;

	@Decimal(2)
	@Comment("In Währung des Soll-Kontos")
	public BigDecimal sollAccountSaldoCcy;

	@Decimal(2)
	@Comment("In Währung des Haben-Kontos")
	public BigDecimal habenAccountSaldoCcy;
}

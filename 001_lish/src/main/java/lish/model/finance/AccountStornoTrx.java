/*
 * Side table keyed by the reversed transaction's own id, so a row exists only for reversed
 * transactions.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;

@Comment("Markiert eine stornierte AccountTrx und verweist auf die Gegenbuchung")
public class AccountStornoTrx {
	public static final AccountStornoTrx $ = Keys.of(AccountStornoTrx.class);

	/**
	 * Not generated: set it to the reversed transaction's id before storing the row.
	 */
	@AutoIncrement(false)
	@Comment("Die Id der stornierten AccountTrx")
	public Long id;

	@NotEmpty
	@Comment("Die Gegenbuchung mit negiertem Betrag")
	public AccountTrx.AccountTrxRef storno;
}

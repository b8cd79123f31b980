/*
 * Keeps a transaction's booking text in a row that shares the transaction's id.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;

@Comment("Buchungstext einer AccountTrx. Eigene Tabelle, da die meisten Buchungen keinen Text haben")
public class AccountTrxText {
	public static final AccountTrxText $ = Keys.of(AccountTrxText.class);

	/**
	 * Not generated: it must be set to the transaction's id.
	 */
	@AutoIncrement(false)
	@Comment("Die Id der zugehörigen AccountTrx")
	public Long id;

	@Size(255)
	public String description;
}

/*
 * Bank-side row of an account transaction that shares its id and holds nothing else.
 */
package lish.model.finance;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;

@Comment("Bankseitige Angaben zu einer AccountTrx, unter derselben Id gespeichert")
public class BankAccountTrx {
	public static final BankAccountTrx $ = Keys.of(BankAccountTrx.class);

	/**
	 * Not generated: set it to the transaction's id.
	 */
	@AutoIncrement(false)
	@Comment("Die Id der zugehörigen AccountTrx")
	public Long id;
}

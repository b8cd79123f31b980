/*
 * Bank details of a liquid account, stored under the account's own id. AccountConfiguration counts
 * a liquid account as a bank exactly when such a row exists.
 */
package lish.model.finance;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.mock.Mocking;

@Comment("Bankverbindung eines Liquiditätskontos")
public class BankAccount implements Code, Mocking {
	public static final BankAccount $ = Keys.of(BankAccount.class);

	@AutoIncrement(false)
	@Comment("Die Id des zugehörigen Account")
	public Integer id;

	@Size(34)
	public String iban;

	@Size(255)
	public String bank;

	@Override
	public void mock() {
		iban = "CH9300762011623852957";
		bank = "Musterbank";
	}
}

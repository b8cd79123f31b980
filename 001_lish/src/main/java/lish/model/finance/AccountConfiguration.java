package lish.model.finance;

import java.util.List;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.Codes;

@Comment("Die Konten, auf welche die Anwendung selbst bucht. Eine pro Mandant, über Account.get() erreichbar")
public class AccountConfiguration implements Code {
	public static final AccountConfiguration $ = Keys.of(AccountConfiguration.class);

	/**
	 * Not generated: the row takes the id of its tenant.
	 */
	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;

	@NotEmpty
	@Comment("Anzahl Stellen der Konten, die keine Gruppen sind")
	public Integer accountNumberLength = 4;

	@Comment("Gruppe der Kassen- und Bankkonten")
	public Account liquidGroup;

	public Account debitoren;

	public Account creditoren;

	public Account vatVorsteuer;

	public Account vatGeschuldet;

	@Comment("Eigenkapital")
	public Account proprietor;

	@Comment("Gegenkonto der Eröffnungsbuchungen")
	public Account opening;

	@Comment("Gegenkonto der Abschlussbuchung")
	public Account profitLoss;

	public Account revenueArticle;

	public Account revenueService;

	@Comment("Für Positionen ohne Artikel")
	public Account revenueUnspecified;

	public Account expenseArticle;

	public Account expenseService;

	/**
	 * Smaller numbers are groups: with four places the accounts start at 1000.
	 */
	public int getNonGroupAccountNumberStart() {
		// Computes 10^(length-1): 4 gives 1000, 1 gives 1, zero or less gives 1. A null length
		// fails on unboxing.
		int start = 1;
		for (int i = 1; i < accountNumberLength; i++) {
			start *= 10;
		}
		return start;
	}

	public List<Account> liquide() {
		// Needs liquidGroup to be set. The range runs from the group number to the first non-group
		// account.
		return Account.getRange(liquidGroup.number, getNonGroupAccountNumberStart()).getAccounts(true);
	}

	/**
	 * A liquid account with a bank account (stored under the same id) is a bank, any other a cash account.
	 */
	public List<Account> cashAccounts() {
		return liquide().stream().filter(a -> Codes.get(BankAccount.class, a.id) == null).toList();
	}

	public List<Account> bankAccounts() {
		return liquide().stream().filter(a -> Codes.get(BankAccount.class, a.id) != null).toList();
	}

	public List<Account> revenue() {
		// Account class 3; the group start depends on the account number length.
		return Account.getRange(3, getNonGroupAccountNumberStart()).getAccounts(true);
	}

	/**
	 * Material and goods, personnel and other operating expenses: the classes 4 to 6.
	 */
	public List<Account> expense() {
		int start = getNonGroupAccountNumberStart();
		// Spans from the start of class 4 to the end of class 6, so class 5 lies inside.
		return new Account.AccountRange(Account.getRange(4, start).start(), Account.getRange(6, start).endExclusive()).getAccounts(true);
	}

	/**
	 * The first business year asks only for the cash and bank saldos.
	 */
	public boolean isFirstBusinessYearRelevant(Account account) {
		// Needs liquidGroup to be set.
		return liquidGroup.contains(account);
	}
}

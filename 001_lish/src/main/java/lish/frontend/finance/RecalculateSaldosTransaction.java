package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.AccountSaldoSumTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Computes the saldo of every account again from its bookings: balance accounts from their latest
 * opening, profit and loss accounts from the start of the latest business year, groups as the sum
 * of the accounts in their range.
 */
@Isolation(Isolation.Level.SERIALIZABLE)
public class RecalculateSaldosTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@Override
	public Void execute() {
		// Only the newest year by start counts.
		List<BusinessYear> latestBusinessYear = find(BusinessYear.class, By.all().order(BusinessYear.$.start, false).limit(1));
		// Without a business year the profit and loss accounts are summed over all bookings.
		LocalDate profitLossFrom = latestBusinessYear.isEmpty() ? null : latestBusinessYear.get(0).start;

		List<Account> accounts = find(Account.class, By.all());
		for (Account account : accounts) {
			if (account.isGroup) {
				continue;
			}
			// Same starting points as AccountTransaction.checkSaldo and updateProfitLossAccounts.
			LocalDate from = account.isBalance() ? new AccountTransaction.GetLatestOpeningDateTransaction(account).execute() : profitLossFrom;
			BigDecimal saldo = new AccountSaldoSumTransaction(account, from, null, false).execute();
			// Accounts in the tenant currency keep their stored saldoCcy, so that part never
			// causes an update.
			BigDecimal saldoCcy = account.isTenantCurrency() ? account.saldoCcy : new AccountSaldoSumTransaction(account, from, null, true).execute();
			// compareTo ignores the scale, so 5.0 and 5.00 count as equal and cause no update.
			if (saldo.compareTo(account.saldo) != 0 || saldoCcy.compareTo(account.saldoCcy) != 0) {
				account.saldo = saldo;
				account.saldoCcy = saldoCcy;
				update(account);
			}
		}

		// This second pass runs after all accounts are done, so the groups sum the new saldos.
		for (Account group : accounts) {
			if (group.isGroup) {
				Account.AccountRange range = Account.getRange(group.number);
				// Groups inside the range are left out, so nested groups are not counted twice.
				BigDecimal saldo = accounts.stream().filter(a -> !a.isGroup && range.contains(a)).map(a -> a.saldo).reduce(BigDecimal.ZERO, BigDecimal::add);
				if (saldo.compareTo(group.saldo) != 0) {
					group.saldo = saldo;
					update(group);
				}
			}
		}
		return null;
	}
}

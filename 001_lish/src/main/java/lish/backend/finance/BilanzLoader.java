/*
 * Builds balance-sheet report rows for a date, with comparison values for a previous date when one
 * is given. Balances of non-group balance accounts go into AccountReportTree, which adds each
 * value to every decimal prefix of the account number. Any listed account whose number is such a
 * prefix therefore shows the summed total. getItems then turns all balance accounts and groups,
 * except the profit/loss account, into rows sorted by their sort string.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.frontend.document.Calculation;
import lish.frontend.finance.BalanceReportPage;
import lish.model.admin.Settings;
import lish.model.finance.Account;

import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public record BilanzLoader(LocalDate date, LocalDate previousDate) implements Transaction<List<BalanceReportPage.AccountReportItem>> {
	@Override
	public List<BalanceReportPage.AccountReportItem> execute() {
		// Only leaf accounts feed the tree, so group totals come only from the prefix roll-up and
		// are not counted twice.
		List<Account> accounts = repository().find(Account.class, By.field(Account.$.isGroup, false)); // no group accounts
		accounts.removeIf(a -> !a.isBalance());
		AccountReportTree report = new AccountReportTree();
		for (Account account : accounts) {
			report.put(account.number, account.getSaldo(repository(), date), account.getSaldoCcy(repository(), date));
			if (previousDate != null)
				report.putPastValue(account.number, account.getSaldo(repository(), previousDate), account.getSaldoCcy(repository(), previousDate));
		}

		List<Account> accountsAndGroups = repository().find(Account.class, By.ALL);
		accountsAndGroups.removeIf(a -> !a.isBalance());
		// The profit/loss account is left out of the listed rows.
		accountsAndGroups.removeIf(a -> EqualsHelper.equalsById(a, Account.get().profitLoss));
		
		return report.getItems(accountsAndGroups);
	}

	public static class AccountReportTree {
		/**
		 * These maps are keyed by account number or number prefix. The Ccy maps hold the
		 * foreign-currency sums, and the past maps hold the previous-date values.
		 */
		Map<Integer, BigDecimal> valueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> valueCcyByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueByNumber = new HashMap<>(100);
		Map<Integer, BigDecimal> pastValueCcyByNumber = new HashMap<>(100);
	
		public void put(int number, BigDecimal value, BigDecimal valueCcy) {
			put(valueByNumber, number, value);
			put(valueCcyByNumber, number, valueCcy);
		}
	
		public void putPastValue(int number, BigDecimal value, BigDecimal valueCcy) {
			put(pastValueByNumber, number, value);
			put(pastValueCcyByNumber, number, valueCcy);
		}
	
		public List<BalanceReportPage.AccountReportItem> getItems(List<Account> accountsAndGroups) {
			accountsAndGroups.sort(Comparator.comparing(Account::getSortString));
			List<BalanceReportPage.AccountReportItem> items = new ArrayList<>(accountsAndGroups.size());
			for (Account account : accountsAndGroups) {
				BalanceReportPage.AccountReportItem item = new BalanceReportPage.AccountReportItem();
				CloneHelper.deepCopy(account, item.account);
				Integer number = item.account.number;
				item.account.saldo = valueByNumber.get(number);
				item.reference.saldo = pastValueByNumber.get(number);
	
				// A row appears when its account is active or when either balance is non-empty.
				if (account.isActive() || !EmptyObjects.isEmpty(item.account.saldo) || !EmptyObjects.isEmpty(item.reference.saldo)) {
					items.add(item);
	
					// For a foreign-currency account, the main row is relabelled with the base
					// currency, and a second row, flagged ccy and without a name, carries the
					// foreign-currency balances.
					if (!StringUtils.equals(Settings.get().currency, account.currency)) {
						item.account.currency = Settings.get().currency;
	
						BalanceReportPage.AccountReportItem itemCcy = new BalanceReportPage.AccountReportItem();
						itemCcy.ccy = true;
						CloneHelper.deepCopy(account, itemCcy.account);
						itemCcy.account.name = null;
						itemCcy.account.saldo = valueCcyByNumber.get(number);
						itemCcy.reference.saldo = pastValueCcyByNumber.get(number);
						items.add(itemCcy);
					}
				}

			}
			return items;
		}
	
		/**
		 * The value is added at every prefix. For example, 1020 adds to 1020, 102, 10 and 1. A
		 * zero or negative number stores nothing.
		 */
		private static void put(Map<Integer, BigDecimal> map, int number, BigDecimal value) {
			while (number > 0) {
				map.put(number, Calculation.add(value, map.get(number)));
				number /= 10;
			}
		}
	}
}

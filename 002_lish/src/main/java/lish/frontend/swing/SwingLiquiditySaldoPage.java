package lish.frontend.swing;

import java.awt.Color;
import java.time.YearMonth;
import java.util.List;

import lish.backend.finance.AccountSaldoTransaction;
import lish.model.finance.Account;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;

/**
 * Dash of the desktop's start page: the saldo of the cash accounts, of the bank accounts and of
 * both together at the end of each of the last twelve months, in the base currency.
 */
public class SwingLiquiditySaldoPage implements Page {

	private static final int MONTHS = 12;

	@Override
	public String getTitle() {
		return "Liquidität";
	}

	@Override
	public Frontend.IContent getContent() {
		List<YearMonth> months = MonthChart.lastMonths(MONTHS);
		double[] cash = saldi(Account.get().cashAccounts(), months);
		double[] bank = saldi(Account.get().bankAccounts(), months);
		double[] total = new double[MONTHS];
		for (int m = 0; m < MONTHS; m++) {
			// The total is the sum of both series, not read on its own.
			total[m] = cash[m] + bank[m];
		}
		return new MonthChart(months, List.of(new MonthChart.Series("Kasse", new Color(0xFB8C00), cash), new MonthChart.Series("Bank", new Color(0x1E88E5), bank), new MonthChart.Series("Total", new Color(0x546E7A), total)), false);
	}

	private static double[] saldi(List<Account> accounts, List<YearMonth> months) {
		double[] saldi = new double[months.size()];
		for (int m = 0; m < months.size(); m++) {
			for (Account account : accounts) {
				// One saldo per account and month, at the month's last day: twelve backend calls
				// for each account.
				saldi[m] += Backend.execute(new AccountSaldoTransaction(account, months.get(m).atEndOfMonth(), false)).doubleValue();
			}
		}
		return saldi;
	}
}

package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.AccountSaldoSumTransaction;
import lish.backend.finance.BilanzLoader;
import lish.frontend.finance.BalanceReportPage.AccountReportFilter;
import lish.frontend.finance.BalanceReportPage.AccountReportItem;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

/**
 * Profit and loss from the reference date to the date: the change of each profit and loss
 * account in that period, summed into the groups, and the result as last row. With a change type
 * the same period one week, month or year earlier is shown for comparison.
 */
public class ProfitLossReportPage extends TableDetailPage<AccountReportItem> {

	private AccountReportFilter filter = new AccountReportFilter();
	private AccountTrxTablePage detailPage;

	public ProfitLossReportPage() {
		// This is the filter of the balance report, switched to profit and loss accounts.
		filter.isProfitLoss = true;
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountReportFilter> form = new Form<>(true, 5, 50);
		form.line(AccountReportFilter.$.referenceDate, AccountReportFilter.$.date, AccountReportFilter.$.changeType, AccountReportFilter.$.period, AccountReportFilter.createSaldoDisplayFormElement());

		// Changing a field does not reload the table, and immediateRefresh is false, so rows
		// appear only through the refresh action.
		form.setChangeListener(f -> {
			// refreshed by the refresh action
		});
		// The period starts with today's business year, or on January 1 when no year covers today.
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected boolean immediateRefresh() {
		return false;
	}

	@Override
	protected Object[] getColumns() {
		return filter.getColumns();
	}

	@Override
	protected List<AccountReportItem> load() {
		// An invalid start date counts from the first booking.
		LocalDate from = !InvalidValues.isInvalid(filter.referenceDate) ? filter.referenceDate : null;
		LocalDate previousFrom = null, previousTo = null;
		if (filter.changeType != null) {
			// With a change type both ends move back one period. Without a start, the comparison
			// also counts from the first booking.
			previousFrom = from != null ? filter.period.startDate(from) : null;
			previousTo = filter.period.startDate(filter.date);
		}
		return Backend.execute(new ProfitLossLoader(from, filter.date, previousFrom, previousTo));
	}

	@Override
	protected Page getDetailPage(AccountReportItem object) {
		// The detail page is created once and reused, and only its accounts are replaced.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(object.account));
		return detailPage;
	}

	/**
	 * The reference values are loaded only with a previous end date.
	 */
	public static record ProfitLossLoader(LocalDate from, LocalDate to, LocalDate previousFrom, LocalDate previousTo) implements Transaction<List<AccountReportItem>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<AccountReportItem> execute() {
			List<Account> accountsAndGroups = repository().find(Account.class, By.ALL);
			// Groups stay in the list for getItems to sum into, but the loop below loads no saldo
			// for them.
			accountsAndGroups.removeIf(a -> !a.isProfitLoss());

			BilanzLoader.AccountReportTree report = new BilanzLoader.AccountReportTree();
			BigDecimal total = BigDecimal.ZERO;
			BigDecimal previousTotal = BigDecimal.ZERO;
			for (Account account : accountsAndGroups) {
				if (account.isGroup) {
					continue;
				}
				BigDecimal saldo = new AccountSaldoSumTransaction(account, from, to, false).execute();
				// The second value is in the account's currency. For the tenant currency the same
				// number is used without a second query.
				report.put(account.number, saldo, account.isTenantCurrency() ? saldo : new AccountSaldoSumTransaction(account, from, to, true).execute());
				total = total.add(saldo);
				// Comparison values exist only when a change type set previousTo.
				if (previousTo != null) {
					BigDecimal previousSaldo = new AccountSaldoSumTransaction(account, previousFrom, previousTo, false).execute();
					report.putPastValue(account.number, previousSaldo, account.isTenantCurrency() ? previousSaldo : new AccountSaldoSumTransaction(account, previousFrom, previousTo, true).execute());
					previousTotal = previousTotal.add(previousSaldo);
				}
			}
			List<AccountReportItem> items = report.getItems(accountsAndGroups);

			// The result balances the rows: a profit (more haben than soll) appears on the soll side.
			AccountReportItem result = new AccountReportItem();
			// The profitLoss account is copied into the row, so setting the row's saldo leaves the
			// account from Account.get() unchanged.
			CloneHelper.deepCopy(Account.get().profitLoss, result.account);
			// For example, income of -8000 (haben) and expenses of 5000 sum to -3000, which shows
			// as a profit of 3000 on the soll side.
			result.account.saldo = total.negate();
			// A null reference leaves the comparison cell empty.
			result.reference.saldo = previousTo != null ? previousTotal.negate() : null;
			items.add(result);
			return items;
		}
	}

}

package lish.frontend.finance;

import java.time.LocalDate;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.frontend.finance.BalanceReportPage.AccountReportItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

/**
 * Dash of the start page: today's saldo of the balance accounts and their groups, as in the
 * balance report without its filter.
 */
public class BalanceDash extends TablePage<AccountReportItem> {

	@Override
	public String getTitle() {
		return "Bilanz";
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { AccountReportItem.$.account.getNumberString(), AccountReportItem.$.account.name, AccountReportItem.$.account.currency, AccountReportItem.$.account.saldo };
	}

	@Override
	protected List<AccountReportItem> load() {
		// No filter, so every balance account and group is listed; the date is taken anew at each
		// load.
		return Backend.execute(new BilanzLoader(LocalDate.now(), null));
	}
}

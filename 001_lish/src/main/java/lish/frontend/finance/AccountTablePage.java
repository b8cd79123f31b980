/*
 * Lists all accounts sorted by number, with a detail page of the selected account's transactions.
 * The table actions create, edit, activate and deactivate accounts, and in dev mode also
 * recalculate balances. Group accounts show no active flag, and essential accounts show a check
 * mark.
 */
package lish.frontend.finance;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.frontend.common.CodeTablePage;
import lish.model.common.Dbo;
import lish.model.finance.Account;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Column;
import org.minimalj.repository.query.By;

public class AccountTablePage extends TableDetailPage<Account> {

	private AccountTrxTablePage detailPage;

	/**
	 * Dev mode adds the balance recalculation to the four regular actions.
	 */
	public List<Action> getTableActions() {
		if (Configuration.isDevModeActive()) {
			return Arrays.asList(
				new AccountCreator(),
				new AccountEditor(),
				new CodeTablePage.ActivateTableAction<>(),
				new AccountDeactivateTableAction(),
				new RecalculateSaldosAction());
		} else {
			return Arrays.asList(
					new AccountCreator(),
					new AccountEditor(),
					new CodeTablePage.ActivateTableAction<>(),
					new AccountDeactivateTableAction());
		}
	}

	private static class RecalculateSaldosAction extends Action {
		@Override public void run() {
			Backend.execute(new RecalculateSaldosTransaction());
		}
	}

	private static class AccountDeactivateTableAction extends CodeTablePage.DeactivateTableAction<Account> {

		@Override
		public void selectionChanged(List<Account> selectedObjects) {
			super.selectionChanged(selectedObjects);
			// Deactivation is enabled only for a non-empty selection with no group, no essential
			// account and no account that is already inactive.
			setEnabled(!(selectedObjects.isEmpty() || selectedObjects.stream().anyMatch(o -> o.isGroup || o.essential || !o.isActive())));
		}

	}

	protected boolean allowMultiselect() {
		return true;
	}

	@Override
	protected Page getDetailPage(Account account) {
		// The detail page is created on first use and reused; each call switches it to the given
		// account.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(account));
		return detailPage;
	}

	protected Object[] getColumns() {
		return new Object[] {
			Account.$.getNumberString(),
			Account.$.name,
			Account.$.currency,
			Account.$.getSoll(),
			Account.$.getHaben(),
			new AccountActiveColumn(Account.$.active),
			new AccountEssentialColumn(Account.$.essential)
		};
	}

	public static class AccountActiveColumn extends Dbo.ActiveColumn {
		public AccountActiveColumn(Boolean key) {
			super(key);
		}

		@Override
		public CharSequence render(Object object, Boolean active) {
			// Group accounts show an empty active cell.
			if (object instanceof Account account && account.isGroup) {
				return null;
			} else {
				return super.render(object, active);
			}
		}
	}

	public static class AccountEssentialColumn extends Column<Account, Boolean> {
	    public AccountEssentialColumn(Boolean key) {
			super(key);
		}

		@Override
	    public CharSequence render(Account object, Boolean essential) {
	    	// Only TRUE shows the check mark; false and null leave the cell empty.
	    	if (Boolean.TRUE.equals(essential)) {
	    		return "\u2713";
			} else {
	    		return null;
	    	}
	    }	    
	}

	protected List<Account> load() {
		List<Account> accountList = Backend.find(Account.class, By.all());
		// Compares number strings as text, so "1020" sorts before "200".
		accountList.sort(Comparator.comparing(Account::getNumberString));
		return accountList;
	}

}

/*
 * Shows accounting transactions in a table that serves as the changeable detail part of a
 * table-detail page, either for one account or, when no account is set, for all accounts.
 * setObjects takes the account from an Account or from a BalanceReportPage.AccountReportItem and
 * calls refresh. load passes that account, together with the business year and storno flag from
 * the overview form, to AccountTrxViewLoader on the backend. getColumns uses the same account to
 * choose between a single-account layout and a two-sided layout. Every edit in the overview form
 * triggers refresh.
 */
package lish.frontend.finance;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.backend.finance.AccountTrxViewLoader;
import lish.frontend.document.DocumentPage;
import lish.frontend.person.PersonPage;
import lish.model.finance.Account;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class AccountTrxTablePage extends TablePage<AccountTrxView> implements TableDetailPage.ChangeableDetailPage<Account> {

	private Account account;
	/**
	 * Holds the filter state: the overview form edits this object and load reads it, so both must
	 * refer to the same instance.
	 */
	private AccountTrxOverview overview = new AccountTrxOverview();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountTrxOverview> form = new Form<>(true, 2, 100);
		form.line(AccountTrxOverview.$.businessYear, AccountTrxOverview.$.showStorno); 

		// Any change to business year or storno flag reloads the table, because load reads the
		// fields directly from overview.
		form.setChangeListener(f -> refresh());
		form.setObject(overview);
		return form.getContent();
	}

	@Override
	public Integer getHeightBasis() {
		return 120;
	}
	
	@Override
	public float getHeightGrow() {
		return 0.35f;
	}

	@Override
	public void setObjects(List objects) {
		// An empty selection clears the account, which makes load and getColumns treat the page as
		// showing all accounts; a first object of any other type leaves the previous account in
		// place.
		if (objects.isEmpty()) {
			account = null;	
		} else if (objects.get(0) instanceof Account selectedAccount) {
			account = selectedAccount;
		} else if (objects.get(0) instanceof BalanceReportPage.AccountReportItem reportItem) {
			account = reportItem.account;
		}
		refresh();
	}
	
	@Override
	protected Object[] getColumns() {
		ArrayList<Object> columns = new ArrayList<>();
		columns.add(dateColumn);
		columns.add(AccountTrxView.$.type);
		// A single non-group account gets the counter account, the link and the person columns; a
		// group account or no account instead shows both soll and haben accounts.
		if (account != null && !account.isGroup) {
			columns.add(AccountTrxView.$.getOtherAccount());
			columns.add(linkColumn);
			columns.add(personColumn);
		} else {
			columns.add(AccountTrxView.$.sollAccount);
			columns.add(AccountTrxView.$.habenAccount);
			columns.add(linkColumn);
		}
		columns.add(AccountTrxView.$.currency);
		// The same split applies to amounts: one account shows signed amounts with its own running
		// saldo, otherwise the unsigned amount and the saldo of both sides.
		if (account != null && !account.isGroup) {
			columns.add(AccountTrxView.$.signedAmount);
			columns.add(AccountTrxView.$.accountSaldo);
		} else {
			columns.add(AccountTrxView.$.amount);
			columns.add(AccountTrxView.$.sollAccountSaldo);
			columns.add(AccountTrxView.$.habenAccountSaldo);
		}
		columns.add(AccountTrxView.$.storno);
		columns.add(AccountTrxView.$.getVatPercent());
		columns.add(AccountTrxView.$.id);
		columns.add(AccountTrxView.$.createDate);
		columns.add(AccountTrxView.$.createUser);
		
		return columns.toArray();
	}

	
	/**
	 * Centered date column with a resource header; a null date renders as null instead of a
	 * formatted string.
	 */
	private static final Column<AccountTrxView, LocalDate> dateColumn = new Column<AccountTrxView, LocalDate>(AccountTrxView.$.date) {
		@Override
		public String getHeader() {
			return Resources.getString("date");
		}
		
		@Override
		public Column.ColumnAlignment getAlignment() {
			return Column.ColumnAlignment.center;
		}

		@Override
		public CharSequence render(AccountTrxView object, LocalDate value) {
			return value != null ? DateUtils.format(value) : null;
		}
	};
	
	/**
	 * Renders the document number as a link to its DocumentPage when the transaction has a
	 * document; otherwise it shows the description cut to 20 characters, with no link.
	 */
	private final Column<AccountTrxView, String> linkColumn = new Column<AccountTrxView, String>(AccountTrxView.$.getDocumentNumber()) {

		@Override
		public boolean isLink(AccountTrxView object, String documentNumber) {
			return object.hasDocument();
		}

		@Override
		public void run(AccountTrxView object) {
			if (object.hasDocument()) {
				Frontend.show(new DocumentPage(object.getDocument(), null));
			}
		}
		
		@Override
		public CharSequence render(AccountTrxView object, String documentNumber) {
			if (object.hasDocument()) {
				return object.getDocumentNumber();
			} else {
				return StringUtils.take(object.description, 20, true);
			}
		}
	};

	/**
	 * The link is active only when the rendered person text is non-empty, and run opens the person
	 * of the transaction's document, doing nothing if either the document or its person is null.
	 */
	private static final Column<AccountTrxView, String> personColumn = new Column<AccountTrxView, String>(AccountTrxView.$.getPerson()) {
		@Override
		public String getHeader() {
			return Resources.getString(Person.class);
		}
		
		@Override
		public boolean isLink(AccountTrxView object, String person) {
			return !StringUtils.isEmpty(person);
		}

		@Override
		public void run(AccountTrxView object) {
			if (object.getDocument() != null && object.getDocument().getPerson() != null) {
				Frontend.show(new PersonPage(object.getDocument().getPerson()));
			}
		}
	};
	
	@Override
	protected List<AccountTrxView> load() {
		// account may be null here, which is the all-accounts case set by an empty selection.
		return Backend.execute(new AccountTrxViewLoader(account, overview.businessYear, overview.showStorno));
	}

	@Override
	public List<Action> getTableActions() {
		// Without an account the table offers a manual transaction editor and a link to the
		// account table instead of the inherited actions.
		if (account == null) {
			return List.of(new ManualAccountTransactionEditor(), new PageAction(new AccountTablePage()));
		}
		return super.getTableActions();
	}
	
	public static class AccountTrxOverview {

		public static final AccountTrxOverview $ = Keys.of(AccountTrxOverview.class);

		/**
		 * Defaults to the business year containing today; getAt can yield null, as
		 * BalanceReportPage also checks.
		 */
		public BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());

		public Boolean showStorno = false;
		
	}

}

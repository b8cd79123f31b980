/*
 * Loads account bookings as view rows, newest first, for one account or for all accounts when
 * account is null, optionally limited to a business year and optionally including reversals.
 * execute builds the SQL through query, which adds one placeholder clause per filter, and it
 * appends the parameters in that same order, so the two must change together. Each loaded row gets
 * the base currency and the balance of the chosen account's side. Foreign-currency sides add extra
 * rows that share the booking id and carry the foreign-currency amounts and balances.
 */
package lish.backend.finance;

import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.model.finance.AccountTrxView;
import lish.model.finance.BusinessYear;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public record AccountTrxViewLoader(Account account, BusinessYear businessYear, boolean withStorno) implements Transaction<List<AccountTrxView>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<AccountTrxView> execute() {
		// Rows sort by date descending, and ties sort by id descending, so bookings on the same
		// day keep a stable newest-first order.
		String query = "SELECT u.* FROM (" + query(businessYear, withStorno) + ") u ORDER BY " + $(AccountTrxView.$.date) + " DESC, id DESC";
		List<Object> parameters = new ArrayList<>();
		if (account != null) {
			// The account is read again through Codes and copied into the passed object, so the
			// number, currency and isGroup used below are the stored values. An unknown id gives
			// an empty list.
			Account readAccount = Codes.get(Account.class, account.id);
			if (readAccount == null) return List.of(); 
			CloneHelper.deepCopy(readAccount, account);
			// The range is added twice because query tests both the soll and the haben account
			// number with BETWEEN. Subtracting one gives an inclusive upper bound: a range
			// starting at 1000 with exclusive end 2000 becomes BETWEEN 1000 AND 1999.
			Account.AccountRange accountRange = Account.getRange(account.number);
			parameters.add(accountRange.start());
			parameters.add(accountRange.endExclusive() - 1);
			parameters.add(accountRange.start());
			parameters.add(accountRange.endExclusive() - 1);
		}
		// The year start always gets a parameter, but the closing date gets one only when closeTrx
		// exists, which mirrors the optional upper bound in query.
		if (businessYear != null) {
			parameters.add(businessYear.start);
			if (businessYear.closeTrx != null) parameters.add(businessYear.closeTrx.date);
		}
		// At most 20000 rows are loaded.
		List<AccountTrxView> loadedAccountTrxViews = sqlRepository().find(AccountTrxView.class, query, 20000, parameters.toArray());

		List<AccountTrxView> accountTrxViews = new ArrayList<>();
		for (AccountTrxView view : loadedAccountTrxViews) {
			view.currency = Settings.get().currency;
			view.account = account;

			// With no account, isSoll is false, so the haben balance is shown.
			boolean isSoll = account != null && EqualsHelper.equalsById(account, view.sollAccount);
			view.accountSaldo = isSoll ? view.sollAccountSaldo : view.habenAccountSaldo;
			accountTrxViews.add(view);

			// For all accounts or for a group, each foreign side adds its own row. The haben side
			// adds a row only when its currency also differs from the soll currency, because the
			// soll row already carries the haben amount and balance when both sides share one
			// currency.
			if (account == null || account.isGroup) {
				if (!StringUtils.equals(view.sollAccount.currency, Settings.get().currency)) {
					AccountTrxView secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);
	
					secondView.currency = view.sollAccount.currency;
					secondView.amount = view.amountSollAccountCcy;
					secondView.sollAccountSaldo = view.sollAccountSaldoCcy;
					if (StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
						secondView.amountHabenAccountCcy = view.amountHabenAccountCcy;
						secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
					}
				}
				if (!StringUtils.equals(view.habenAccount.currency, Settings.get().currency) && !StringUtils.equals(view.sollAccount.currency, view.habenAccount.currency)) {
					AccountTrxView secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);

					secondView.currency = view.habenAccount.currency;
					// The haben amount is negated, so the credit side shows as negative.
					secondView.amount = view.amountHabenAccountCcy.negate();
					secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
				view.currency = Settings.get().currency;
			} else {
				// For a single account, the amount is positive when the account is debited and
				// negated when it is credited. For example, 50 booked on the haben side gives -50.
				view.signedAmount = isSoll ? view.amount : view.amount.negate();
				// A foreign-currency account gets a second row holding the amount of its own side,
				// signed the same way.
				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					AccountTrxView secondView = new AccountTrxView();
					secondView.id = view.id;
					accountTrxViews.add(secondView);
	
					secondView.currency = account.currency;
					secondView.amount = isSoll ? view.amountSollAccountCcy : view.amountHabenAccountCcy;
					secondView.signedAmount = isSoll ? secondView.amount : secondView.amount.negate();
					secondView.sollAccountSaldo = view.sollAccountSaldoCcy;
					secondView.habenAccountSaldo = view.habenAccountSaldoCcy;
				}
			}
		}
		return accountTrxViews;
	}

	/**
	 * The left joins keep bookings that have no currency, reversal or text row, with those columns
	 * null. WHERE 1=1 lets every optional filter begin with AND.
	 */
	protected String query(BusinessYear businessYear, boolean withStorno) {
		String query ="SELECT t.id, te." + $(AccountTrxView.$.description)
		 + ", t." + $(AccountTrxView.$.amount)
		 + ", t." + $(AccountTrxView.$.sollAccount)
		 + ", t." + $(AccountTrxView.$.habenAccount)
		 + ", t." + $(AccountTrxView.$.sollAccountSaldo)
		 + ", t." + $(AccountTrxView.$.habenAccountSaldo)
				+ ", t." + $(AccountTrxView.$.type)
				+ ", t." + $(AccountTrxView.$.date)
				+ ", t." + $(AccountTrxView.$.document)
		 + ", t." + $(AccountTrxView.$.vatMult10000)
		 + ", t." + $(AccountTrxView.$.createDate) + ", t." + $(AccountTrxView.$.createUser)
		 + ", tccy." + $(AccountTrxCcy.$.amountSollAccountCcy)
		 + ", tccy." + $(AccountTrxCcy.$.amountHabenAccountCcy)
		 + ", tccy." + $(AccountTrxCcy.$.sollAccountSaldoCcy)
		 + ", tccy." + $(AccountTrxCcy.$.habenAccountSaldoCcy)
		 + ", st." + $(AccountStornoTrx.$.storno)
		 + " FROM " + $(AccountTrx.class) + " t"
		 + " JOIN " + $(Account.class) + " s ON t." + $(AccountTrx.$.sollAccount) + " = s.id"
		 + " JOIN " + $(Account.class) + " h ON t." + $(AccountTrx.$.habenAccount) + " = h.id"
		 + " LEFT JOIN " + $(AccountTrxCcy.class) + " tccy ON tccy.id = t.id"
		 + " LEFT JOIN " + $(AccountStornoTrx.class) + " st ON st.id = t.id"
		 + " LEFT JOIN " + $(AccountTrxText.class) + " te ON te.id = t.id"
		 + " WHERE 1=1";

		// This tests the record's account field, not a parameter, and it adds four placeholders.
		if (account != null) {
			query += " AND (s." + $(Account.$.number) + " BETWEEN ? AND ? "
					+ "OR h." + $(Account.$.number) + " BETWEEN ? AND ?)";
		} 
		if (businessYear != null) {
			query += " AND t." + $(AccountTrxView.$.date) + " >= ?";
			if (businessYear.closeTrx != null) query += " AND t." + $(AccountTrxView.$.date) + " <= ?";
		}
		
		// Without reversals, rows with a negative amount are dropped, and so are rows that have an
		// AccountStornoTrx entry.
		if (!withStorno) {
			query += " AND t." + $(AccountTrx.$.amount) + " >= 0";
			query += " AND st." + $(AccountStornoTrx.$.storno) + " IS NULL";
		}
		return query;
	}
}

/*
 * Books a double-entry transaction on a soll and a haben account. It first validates the date
 * against the latest closing, the foreign-currency data and the VAT field. It then computes the
 * running balance stored on the transaction for each side and inserts AccountTrx together with its
 * optional AccountTrxCcy and AccountTrxText rows, all sharing one id. After the insert it shifts
 * the running balances of later transactions, updates the two account saldos and their parent
 * groups, and finally recomputes the stored balances with AccountSaldoSumTransaction as a
 * consistency check. The nested transactions supply the latest closing date and the latest opening
 * date.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.model.finance.AccountTrxText;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.Nullable;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;

@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Buchung auf zwei Konten erstellen. Gibt als Resultat nur die Id der erstellten Transaktion zurück, da das Lesen teuer ist und das Resultat in der Regel nicht verwendet wird")
public record AccountTransaction (AccountTrx trx, AccountTrxCcy trxCcy) implements Transaction<Long> {
	private static final long serialVersionUID = 1L;
	private static final Logger LOG = Logger.getLogger(AccountTransaction.class.getName());

	/**
	 * Fills in trxCcy from the transaction itself, so callers that book only in the main currency
	 * need not build it.
	 */
	public AccountTransaction(AccountTrx trx) {
		this(trx, createAccountTrxCcy(trx));
    }

	public AccountTransaction {
        Objects.requireNonNull(trx);
	}

	/**
	 * An AccountTrxCcy already attached to trx is reused. Otherwise one is created only if at
	 * least one account is not in the Settings currency, and it is also stored back on trx. A side
	 * in the main currency keeps the plain amount. If both accounts use the main currency, the
	 * result is null.
	 */
	private static AccountTrxCcy createAccountTrxCcy(AccountTrx trx) {
		if (trx.accountTrxCcy != null) {
			return trx.accountTrxCcy;
		}
		boolean sollAccountNotMainCurrency = !StringUtils.equals(trx.sollAccount.currency, Settings.get().currency);
		boolean habenAccountNotMainCurrency = !StringUtils.equals(trx.habenAccount.currency, Settings.get().currency);
		if (sollAccountNotMainCurrency || habenAccountNotMainCurrency) {
			trx.accountTrxCcy = new AccountTrxCcy();
			trx.accountTrxCcy.amountSollAccountCcy = sollAccountNotMainCurrency ? Calculation.divide(trx.amount, ExchangeRate.get(trx.sollAccount.currency)) : trx.amount;
			trx.accountTrxCcy.amountHabenAccountCcy = habenAccountNotMainCurrency ? Calculation.divide(trx.amount, ExchangeRate.get(trx.habenAccount.currency)) : trx.amount;
		}
		return trx.accountTrxCcy;
	}

	@Override
	public Long execute() {
		if (trx.date == null) {
			throw new IllegalArgumentException("Buchungsdatum muss angegeben werden");
		}
		
		// A non-closing booking dated on or before the latest closing date is rejected: with a
		// closing on a given day, a booking on that same day fails. Closing bookings are exempt.
		LocalDate latestClosing = new GetLatestClosingDateTransaction().execute();
		if (latestClosing != null && !latestClosing.isBefore(trx.date) && trx.type != AccountTrx.AccountTrxType.closing) {
			throw new IllegalArgumentException("Buchungsdatum muss nach der letzten Abschlussbuchung liegen: " + DateUtils.format(latestClosing) + " nicht vor " + DateUtils.format(trx.date));
		}

		boolean sollAccountNotMainCurrency = !StringUtils.equals(trx.sollAccount.currency, Settings.get().currency);
		boolean habenAccountNotMainCurrency = !StringUtils.equals(trx.habenAccount.currency, Settings.get().currency);
		// Either account being in a foreign currency requires currency amounts, because the
		// foreign-currency running balances below are built from them.
		if ((sollAccountNotMainCurrency || habenAccountNotMainCurrency) && trxCcy == null) {
			throw new IllegalArgumentException("Konten haben Fremdwährung, es muss ein trxCcy ausgefüllt sein (" + trx.sollAccount.number + ", " + trx.habenAccount.number + ")");
		}
		
		if (trx.type == AccountTrx.AccountTrxType.invoice || trx.type == AccountTrx.AccountTrxType.invoiceVat) {
			if (trx.vatMult10000 == null) {
				throw new IllegalArgumentException("Bei Typ " + trx.type + " muss MwSt gesetzt sein (kann auch 0 sein)");
			}
		}

		// Only an opening with a non-negative amount starts a new balance. A negated opening, such
		// as the reversal produced by AccountStornoTransaction, is booked like an ordinary
		// transaction. The reset applies only to balance accounts.
		boolean isOpening = trx.type == AccountTrx.AccountTrxType.opening && trx.amount.signum() >= 0;
		boolean resetSollAccountSaldo = isOpening && trx.sollAccount.isBalance();
		boolean resetHabenAccountSaldo = isOpening && trx.habenAccount.isBalance();

		// Without a reset, the running balance is the account balance from getSaldo for the date,
		// plus the amount on the soll side or minus it on the haben side. For example, a haben
		// balance of 500 and an amount of 120 give 380.
		trx.sollAccountSaldo = resetSollAccountSaldo ? trx.amount : trx.sollAccount.getSaldo(repository(), trx.date).add(trx.amount);
		trx.habenAccountSaldo = resetHabenAccountSaldo ? trx.amount.negate() : trx.habenAccount.getSaldo(repository(), trx.date).subtract(trx.amount);
		if (trxCcy != null) {
			trxCcy.sollAccountSaldoCcy = resetSollAccountSaldo ? trxCcy.amountSollAccountCcy : trx.sollAccount.getSaldoCcy(repository(), trx.date).add(trxCcy.amountSollAccountCcy);
			trxCcy.habenAccountSaldoCcy = resetHabenAccountSaldo ? trxCcy.amountHabenAccountCcy.negate() : trx.habenAccount.getSaldoCcy(repository(), trx.date).subtract(trxCcy.amountHabenAccountCcy);
		}
		// The id returned by the insert becomes the key of the AccountTrxCcy and AccountTrxText
		// rows, so the later joins on equal id find them.
		trx.id = (Long) insert(trx);
		if (trxCcy != null) {
			trxCcy.id = trx.id;
			insert(trxCcy);
		}
		// The description is kept in a separate AccountTrxText row, and only when it is non-empty.
		if (!StringUtils.isEmpty(trx.description)) {
			AccountTrxText accountTrxText = new AccountTrxText();
			accountTrxText.id = trx.id;
			accountTrxText.description = trx.description;
			insert(accountTrxText);
		}
		
		// Later running balances are shifted only for strictly later dates. An opening uses the
		// day before, so for an opening dated D every booking dated D is shifted too.
		LocalDate updateAfterDate = trx.type != AccountTrx.AccountTrxType.opening ? trx.date : trx.date.minusDays(1);
		updateLaterAccountTrx(repository(), trx.sollAccount, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null, updateAfterDate);
		// The haben side receives the negated amounts, mirroring the sign used for
		// habenAccountSaldo above.
		updateLaterAccountTrx(repository(), trx.habenAccount, trx.amount.negate(), trxCcy != null ? trxCcy.amountHabenAccountCcy.negate() : null, updateAfterDate);

		// The account saldos are updated only after the insert, so a reset can recompute them from
		// the transactions, including the one just booked.
		updateAccount(trx.sollAccount, trx.amount, trxCcy != null ? trxCcy.amountSollAccountCcy : null, resetSollAccountSaldo);
		updateAccount(trx.habenAccount, trx.amount.negate(), trxCcy != null ? trxCcy.amountHabenAccountCcy.negate() : null, resetHabenAccountSaldo);

		// Openings skip the consistency check.
		if (trx.type != AccountTrx.AccountTrxType.opening) {
			checkSaldo(trx.sollAccount, trx.date, trx.sollAccountSaldo, trxCcy != null ? trxCcy.sollAccountSaldoCcy : null);
			checkSaldo(trx.habenAccount, trx.date, trx.habenAccountSaldo, trxCcy != null ? trxCcy.habenAccountSaldoCcy : null);
		}

		return trx.id;
	}

	/**
	 * The account may appear as soll or haben on later transactions, so both running-balance
	 * columns are shifted by the same signed amount.
	 */
	private static void updateLaterAccountTrx(Repository repository, Account account, BigDecimal amount, BigDecimal amountCcy, LocalDate date) {
		updateLaterAccountTrx(repository, account, amount, amountCcy, date, true);
		updateLaterAccountTrx(repository, account, amount, amountCcy, date, false);
	}

	private static void updateLaterAccountTrx(Repository repository, Account account, BigDecimal amount, BigDecimal amountCcy, LocalDate date, boolean soll) {
		boolean isMainCurrency = StringUtils.equals(account.currency, Settings.get().currency);
		if (!isMainCurrency && amountCcy == null) {
			throw new IllegalArgumentException("Bei Fremdwährungskonto muss ein Fremdwährungsbetrag gebucht werden");
		}

		Account accountField = soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount;
		// Counting first avoids running the UPDATE when nothing later exists. Opening transactions
		// are excluded because each one starts a fresh running balance.
		long laterTrxCount = repository.count(AccountTrx.class, By.field(accountField, account).and(By.field(AccountTrx.$.date, FieldOperator.greater, date)).and(By.field(AccountTrx.$.type, FieldOperator.notEqual, AccountTrx.AccountTrxType.opening)));
		LOG.log(laterTrxCount == 0 ? Level.FINEST : Level.FINER, () -> "Es existieren " + laterTrxCount + " Buchungen nach " + DateUtils.format(date) + " auf Konto " + account + ".");
		if (laterTrxCount > 0) {
			// In a repository that is not a SqlRepository, a booking that has later transactions
			// fails.
			if (!(repository instanceof SqlRepository sqlRepository)) {
				throw new RuntimeException("Not implemented");
			}
			String accountColumn = sqlRepository.name(soll ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount);
			String saldoColumn = sqlRepository.name(soll ? AccountTrx.$.sollAccountSaldo : AccountTrx.$.habenAccountSaldo);
			// Ignore opening transactions.
			String ignoreOpeningWhereClause = " AND " + sqlRepository.name(AccountTrx.$.type) + " <> " + sqlRepository.name(AccountTrx.AccountTrxType.opening);
			// The bound parameters are the amount, the account id and the date, in that order.
			sqlRepository.execute("UPDATE " + sqlRepository.name(AccountTrx.class) + " SET " + saldoColumn + " = " + saldoColumn + " + ? WHERE " + accountColumn + " = ? AND " + sqlRepository.name(AccountTrx.$.date) + " > ?" + ignoreOpeningWhereClause,
					amount, account.id, date);

			if (!isMainCurrency) {
				String saldoCcyColumn = sqlRepository.name(soll ? AccountTrxCcy.$.sollAccountSaldoCcy : AccountTrxCcy.$.habenAccountSaldoCcy);
				// AccountTrxCcy has no account or date column, so the matching transaction's date
				// is fetched per row with a correlated subquery on the shared id. A row whose
				// subquery finds nothing compares as null and is left unchanged.
				sqlRepository.execute("UPDATE " + sqlRepository.name(AccountTrxCcy.class) + " c SET " + saldoCcyColumn + " = " + saldoCcyColumn + " + ? WHERE (SELECT t." + sqlRepository.name(AccountTrx.$.date) + " FROM " + sqlRepository.name(AccountTrx.class) + " t WHERE " + accountColumn + " = ? AND t.id = c.id" + ignoreOpeningWhereClause + ") > ?",
						amountCcy, account.id, date);
			}
		}
	}

	/**
	 * Rereads the account so the saldo is added to the stored value, not to the copy held in trx.
	 * A reset instead sums everything from the latest opening date onward, which already includes
	 * the opening just inserted. Group accounts are rejected.
	 */
	Account updateAccount(Account account, BigDecimal amount, BigDecimal amountCcy, boolean reset) {
		account = repository().read(Account.class, account.id);
		if (account.isGroup) {
			throw new IllegalArgumentException("Darf nicht für Kontogruppen aufgerufen werden");
		}
		if (!reset) {
			account.saldo = Calculation.add(account.saldo, amount);
			if (amountCcy != null) {
				account.saldoCcy = Calculation.add(account.saldoCcy, amountCcy);
			}
		} else {
			LocalDate lastOpeningDate = new GetLatestOpeningDateTransaction(account).execute();
			account.saldo = new AccountSaldoSumTransaction(account, lastOpeningDate, null, false).execute();
			if (amountCcy != null) {
				account.saldoCcy = new AccountSaldoSumTransaction(account, lastOpeningDate, null, true).execute();
			}
		}
		repository().update(account);
		
		// The parent group number is the account number divided by ten with integer division, so
		// 1020 updates group 102, which recursively updates 10 and then 1.
		if (account.number >= 10) {
			int groupAccountNumber = account.number / 10;
			updateGroupSaldo(repository(), groupAccountNumber);
		}

		return account;
	}
	
	/**
	 * Recomputes the balance up to and including trxDate and compares it with the running balance
	 * stored on the new transaction. Balance accounts are summed from their latest opening date,
	 * all other accounts from the beginning. compareTo ignores scale, so 100.0 and 100.00 match.
	 * Any mismatch aborts with a RuntimeException.
	 */
	void checkSaldo(Account account, LocalDate trxDate, BigDecimal transactionSaldo, BigDecimal transactionSaldoCcy) {
		LocalDate from = account.isBalance() ? new GetLatestOpeningDateTransaction(account).execute() : null;
		BigDecimal calculatedSaldo = new AccountSaldoSumTransaction(account, from, trxDate, false).execute();
		if (calculatedSaldo.compareTo(transactionSaldo) != 0) {
			throw new RuntimeException("Für " + account.number + ": " + calculatedSaldo + " berechnet, aber auf Transaktion: " + transactionSaldo);
		}
		// The foreign-currency balance is checked only when the account's currency differs from
		// the Settings currency.
		if (!Settings.get().currency.equals(account.currency)) {
			BigDecimal calculatedSaldoCcy = new AccountSaldoSumTransaction(account, from, trxDate, true).execute();
			if (calculatedSaldoCcy.compareTo(transactionSaldoCcy) != 0) {
				throw new RuntimeException("Für " + account.number + ": " + calculatedSaldoCcy + " berechnet, aber auf Transaktion: " + transactionSaldoCcy);
			}
		}
	}

	/**
	 * Sets a group's saldo to the total saldo of the accounts in its number range, from start up
	 * to but not including endExclusive. The value is written only if an account with exactly the
	 * group number exists. The method then recurses to the parent group, number divided by ten,
	 * until the number falls below ten.
	 */
	public static void updateGroupSaldo(Repository repository, int accountGroupNumber) {
		Account.AccountRange range = Account.getRange(accountGroupNumber);
		BigDecimal saldo;
		if (repository instanceof SqlRepository) {
			saldo = LisheaneRepository.sum(Account.$.saldo, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
		} else {
			List<Account> accountsOfGroup = repository.find(Account.class, By.field(Account.$.number, FieldOperator.greaterOrEqual, range.start()).and(By.field(Account.$.number, FieldOperator.less, range.endExclusive())));
			saldo = accountsOfGroup.stream().map(a -> a.saldo).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		List<Account> accountList = repository.find(Account.class, By.field(Account.$.number, accountGroupNumber));
		if (!accountList.isEmpty()) {
			Account accountGroup = accountList.get(0);
			accountGroup.saldo = saldo;
			repository.update(accountGroup);
		}
		if (accountGroupNumber >= 10) {
			updateGroupSaldo(repository, accountGroupNumber / 10);
		}
	}

	/**
	 * Finds the latest closing date with a positive amount that has not been reversed. SQL MAX
	 * over no rows is NULL, and AccountTransaction.execute treats a null date as no closing.
	 */
	public static class GetLatestClosingDateTransaction implements Transaction<LocalDate> {
		private static final long serialVersionUID = 1L;
	
		@Override
		public LocalDate execute() {
			return sqlRepository().execute(LocalDate.class, "SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE " + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.closing) + " AND " + $(AccountTrx.$.amount) + " > 0 AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE t.id = s.id)");
		}
	
	}

	/**
	 * With a null account it finds the latest opening date over all accounts; otherwise only
	 * openings where the account is on either side count. Requiring amount >= 0 skips negated
	 * reversals, and NOT EXISTS skips openings that were reversed.
	 */
	public record GetLatestOpeningDateTransaction(@Nullable Account account) implements Transaction<LocalDate> {
		private static final long serialVersionUID = 1L;
	
		@Override
		public LocalDate execute() {
			if (account == null) {
				return sqlRepository().execute(LocalDate.class, "SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE " + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.opening) + " AND " + $(AccountTrx.$.amount) + " >= 0 AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE t.id = s.id)");
			} else {
				return sqlRepository().execute(LocalDate.class, "SELECT MAX(" + $(AccountTrx.$.date) + ") FROM " + $(AccountTrx.class) + " t WHERE " + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.opening) + " AND " + $(AccountTrx.$.amount) + " >= 0 AND (" + $(AccountTrx.$.sollAccount) + " = ?  OR " + $(AccountTrx.$.habenAccount) + " = ?) AND NOT EXISTS (SELECT 1 FROM " + $(AccountStornoTrx.class) + " s WHERE t.id = s.id)", account.id, account.id);
			}
		}
	}

}

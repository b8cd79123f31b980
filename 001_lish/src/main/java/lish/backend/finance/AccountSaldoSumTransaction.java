/*
 * Computes how much one account moved: the total of amounts where the account is the soll account
 * minus the total where it is the haben account, optionally limited to an inclusive date range.
 * When ccy is false the amounts come from AccountTrx.amount. When ccy is true they come from the
 * matching AccountTrxCcy row, which shares its id with the AccountTrx. The summing runs as SQL
 * when the repository is a SqlRepository; otherwise rows are loaded and added up in memory.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxCcy;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

/**
 * Summe aller Transaktionen eines Kontos für einen Zeitbereich.
 * 
 * Bei einem eingeschränkten Zeitbereich ist das Resultat nicht der Saldo, sondern
 * die Änderung in diesem Bereich. Was wäre dann der richtige Name?
 *
 */
@Isolation(Isolation.Level.SERIALIZABLE)
@Comment("Bei einem eingeschränkten Zeitbereich ist das Resultat nicht der Saldo, sondern die Änderung in diesem Bereich. Was wäre dann der richtige Name?")
public record AccountSaldoSumTransaction(@NotNull Account account, @Nullable LocalDate from, @Nullable LocalDate to, boolean ccy) implements Transaction<BigDecimal> {
	private static final long serialVersionUID = 1L;

    public AccountSaldoSumTransaction {
		Objects.requireNonNull(account);
	}

	@Override
	public BigDecimal execute() {
		// With both dates null the criteria stay By.ALL, so every transaction of the account
		// counts. A from date replaces By.ALL instead of being and-ed onto it.
		Criteria criteria = By.ALL;
		if (from != null) {
			criteria = By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, from);
		}
		if (to != null) {
			// Both bounds are inclusive, so a transaction dated exactly on to still counts.
			criteria = criteria.and(By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, to));
		}
		if (!ccy) {
			@NotNull
			BigDecimal sollTotal = sum(AccountTrx.$.sollAccount, account, criteria);
			@NotNull
			BigDecimal habenTotal = sum(AccountTrx.$.habenAccount, account, criteria);
			// Soll adds and haben subtracts: soll totals of 150 and haben totals of 40 give 110.
			return sollTotal.subtract(habenTotal);
		} else {
			@NotNull
			BigDecimal sollTotal = sumCcy(AccountTrx.$.sollAccount, account, AccountTrxCcy.$.amountSollAccountCcy, criteria);
			@NotNull
			BigDecimal habenTotal = sumCcy(AccountTrx.$.habenAccount, account, AccountTrxCcy.$.amountHabenAccountCcy, criteria);
			return sollTotal.subtract(habenTotal);
		}
	}

	@NotNull
	private BigDecimal sum(Account accountField, Account account, Criteria dateCriteria) {
		// accountField is a property key such as AccountTrx.$.sollAccount, so the same helper
		// serves both sides of the booking.
		Criteria.AndCriteria criteria = new Criteria.AndCriteria(dateCriteria, By.field(accountField, account));
		return LisheaneRepository.sum(AccountTrx.$.amount, criteria);
	}

	@NotNull
	private BigDecimal sumCcy(Account accountField, Account account, BigDecimal amountField, Criteria dateCriteria) {
		Criteria.AndCriteria criteria = new Criteria.AndCriteria(dateCriteria, By.field(accountField, account));
		if (repository() instanceof SqlRepository sqlRepository) {
			// Summe über die verknüpfte Tabelle AccountTrxCcy direkt per SQL
			WhereClause<AccountTrx> whereClause = new WhereClause<>(sqlRepository.getTable(AccountTrx.class), criteria);
			// AccountTrx is aliased a and AccountTrxCcy ac, and the two are joined on their shared
			// id. Only the selected currency column of ac is summed, after the account and date
			// conditions are applied to AccountTrx.
			String sql = "SELECT SUM(ac." + $(amountField) + ") FROM " + $(AccountTrx.class) + " a, " + $(AccountTrxCcy.class) + " ac " + whereClause.getClause() + " AND a.id = ac.id";
			List<Object> parameters = whereClause.getValues();
			Serializable[] parameterArray = parameters.toArray(new Serializable[parameters.size()]);
			BigDecimal sum = sqlRepository.execute(BigDecimal.class, sql, parameterArray);
			// SQL SUM yields null when no row matches, so an account with no transactions gives
			// zero instead of null.
			return sum != null ? sum : BigDecimal.ZERO;
		} else {
			List<AccountTrx> accountTrxs = repository().find(AccountTrx.class, criteria);
			Property property = Keys.getProperty(amountField);
			// Transactions that have no AccountTrxCcy row are dropped by the null filter, matching
			// the inner join of the SQL branch.
			return LisheaneRepository.sum(accountTrxs.stream().map(t -> repository().read(AccountTrxCcy.class, t.id)).filter(t -> t != null), t -> (BigDecimal) property.getValue(t));
		}
	}

}

/*
 * Models an accounting period with inclusive start and end dates, a short display name, and an
 * optional closing transaction; while that transaction is unset, bookings may still be made for
 * the year. Persisted fields sit beside transient ones (accounts, edit mode, VAT type, opening
 * saldo). getAccountPairs, containsVisibleAccount and getSaldo read accounts and
 * businessYearEditMode without null checks, so those must be set before they are called. Each
 * derived getter has two branches: on the key object from Keys.of it returns a Keys.methodOf
 * descriptor naming the values it depends on, otherwise it computes from the instance. Static
 * helpers find years by date, either from the cached Codes list or through backend transactions
 * that query for the latest closed or open year.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.common.DboBase;
import lish.repository.LisheaneRepository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class BusinessYear extends DboBase implements Code, Rendering, Validation, Comparable<BusinessYear> {
	/**
	 * Key object whose fields serve as property references, as in $.end for validation messages
	 * and $.closeTrx in queries.
	 */
	public static final BusinessYear $ = Keys.of(BusinessYear.class);

	public Integer id;

	@Comment("Startdatum, inklusive. Beispiel 1.1.2025")
	@NotEmpty
	public LocalDate start;

	@Comment("Enddatum, inklusive. Beispiel 31.12.2025")
	@NotEmpty
	public LocalDate end;

	@Comment("2025 oder 2025/26")
	@Size(7)
	@NotEmpty
	public String name;
	
	@Comment("Abschliessende Gewinn-/Verlustbuchung. Nur falls leer dürfen für dieses Jahr noch Buchungen getätigt werden")
	public AccountTrx.AccountTrxRef closeTrx;

	public transient VatMethod.VatMethodType vatMethodType;
	
	@Size(12)
	@Comment("Erforderlich falls MwSt")
	@Visible("hasVatMethod")
	public transient String uid;
	
	public transient List<Account> accounts;

	public transient List<AccountPair> accountPairs;
	
	public transient BusinessYearEditMode businessYearEditMode;
	
	public transient Boolean showDelimitations;
	
	public transient BigDecimal saldoOpening;
	
	/**
	 * One row of a two-column account view: left takes an account whose first digit is 1, right
	 * one whose first digit is 2.
	 */
	public static class AccountPair {
		public static final AccountPair $ = Keys.of(AccountPair.class);
		
		public Account left, right;
	}

	/**
	 * Fills the rows with two independent counters, so the left and right columns each pack from
	 * the top, and a new pair is appended only when a counter reaches the list size. For example,
	 * accounts 1000, 1020 and 2000 give (1000, 2000) and (1020, null). The right column stays
	 * empty unless showPassive holds.
	 */
	public List<AccountPair> getAccountPairs() {
		int countActive = 0, countPassive = 0;
		ArrayList<AccountPair> accountPairs = new ArrayList<>();
		for (Account account : accounts) {
			// An account is taken when the mode shows all accounts or Account.get() marks it
			// relevant for the first business year; accounts starting with neither 1 nor 2 are
			// skipped.
			if (businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account) || (businessYearEditMode.showAll() && account.isGroup && containsVisibleAccount(account))) {
				if (account.getFirstDigit() == 1) {
					if (countActive >= accountPairs.size()) {
						accountPairs.add(new AccountPair());
					}
					accountPairs.get(countActive++).left = account;
				} else if (businessYearEditMode.showPassive() && account.getFirstDigit() == 2) {
					if (countPassive >= accountPairs.size()) {
						accountPairs.add(new AccountPair());
					}
					accountPairs.get(countPassive++).right = account;
				}
			}
		}
		return accountPairs;
	}
	
	/**
	 * True if any account passing the same visibility test lies in the group's number range, with
	 * start inclusive and endExclusive exclusive.
	 */
	private boolean containsVisibleAccount(Account group) {
		var accountRange = Account.getRange(group.number);
		for (Account account : accounts) {
			if ((businessYearEditMode.showAll() || Account.get().isFirstBusinessYearRelevant(account)) && (account.number >= accountRange.start() && account.number < accountRange.endExclusive())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * einzelfirmaVereinfacht leaves the passive column empty and lists only first-year-relevant
	 * accounts; kompletterKontoRahmen lists every account in both columns.
	 */
	public enum BusinessYearEditMode {
		einzelfirmaVereinfacht, kompletterKontoRahmen;
		
		public boolean showPassive() {
			return this != einzelfirmaVereinfacht;
		}
		
		public boolean showAll() {
			return this == kompletterKontoRahmen;
		}
	}
	
	public boolean saldoVisible() {
		return businessYearEditMode != BusinessYearEditMode.einzelfirmaVereinfacht && end != null;
	}
	
	@Visible("saldoVisible")
	@Decimal(2)
	public BigDecimal getSaldo() {
		// Sums the saldo of balance accounts with LisheaneRepository.sum, leaving out group
		// accounts; Boolean.TRUE.equals treats a null isGroup as not a group.
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "saldo", accounts, accountPairs);
		else
			return LisheaneRepository.sum(accounts.stream().filter(a -> a.isBalance() && !Boolean.TRUE.equals(a.isGroup)), a -> a.saldo);
	}
	
	public LocalDate getCreateDate() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "createDate", this.createDate);
		else
			return this.createDate.toLocalDate();
	}
	
	/**
	 * Uses the closing transaction's creation timestamp, not its booking date; null while the year
	 * is open.
	 */
	public LocalDate getClosingDate() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "closingDate", closeTrx);
		else
			return closeTrx != null ? closeTrx.createDate.toLocalDate() : null;
	}
	
	/**
	 * If the closing transaction credits the profit/loss account (habenAccount), the amount is
	 * negated. For example, an amount of 500 credited to that account gives -500; otherwise it
	 * gives 500.
	 */
	@Decimal(2)
	public BigDecimal getProfitLoss() {
		if (Keys.isKeyObject(this))
			return Keys.methodOf(this, "profitLoss", closeTrx);
		else if (closeTrx == null)
			return null;
		else
			return EqualsHelper.equalsById(Account.get().profitLoss, closeTrx.habenAccount) ? closeTrx.amount.negate() : closeTrx.amount;
	}
	
	public boolean hasVatMethod() {
		return vatMethodType != null && vatMethodType != VatMethod.VatMethodType.none;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> validationMessages = new ArrayList<>();
		// Only checked when both dates are present and valid, and every error is attached to end.
		// End must be after start, YEARS.between must not exceed 1, and there must be at least 3
		// whole months. For example, 1.1.2025 to 31.12.2025 passes with 0 years and 11 months;
		// 1.1.2025 to 15.3.2025 fails with 2 months.
		if (start != null && end != null && !InvalidValues.isInvalid(start) && !InvalidValues.isInvalid(end)) {
			if (end.compareTo(start) <= 0) {
				validationMessages.add(Validation.createInvalidValidationMessage($.end));
			} else if (ChronoUnit.YEARS.between(start, end) > 1) {
				validationMessages.add(Validation.createInvalidValidationMessage($.end));
			} else if (ChronoUnit.MONTHS.between(start, end) < 3) {
				validationMessages.add(Validation.createInvalidValidationMessage($.end));
			}
		}
		// Only 4 characters ("2025") or 7 ("2025/26") are accepted, matching getStandardName.
		if (name != null && name.length() != 4 && name.length() != 7) {
			validationMessages.add(Validation.createInvalidValidationMessage($.name));
		}
		return validationMessages;
	}
	
	@Override
	public CharSequence render() {
		return name;
	}
	
	@Override
	public int compareTo(BusinessYear other) {
		// Negated so that sorting puts the latest start first, which getAt's sorted() relies on; a
		// null start throws.
		return -this.start.compareTo(other.start);
	}

	/**
	 * Both bounds are inclusive; start and end must be set.
	 */
	public boolean contains(@NotNull LocalDate date) {
		return !start.isAfter(date) && !end.isBefore(date);
	}
	
	/**
	 * dateKey must be a key-object field reference, otherwise IllegalArgumentException. The result
	 * is dateKey >= start, plus dateKey <= closing booking date once the year is closed; an open
	 * year has no upper bound, so dates past end also match.
	 */
	public Criteria criteria(LocalDate dateKey) {
		if (!Keys.isKeyObject(dateKey)) throw new IllegalArgumentException();
		Criteria businessYearCriteria = By.field(dateKey, FieldOperator.greaterOrEqual, start);
		if (closeTrx != null) {
			businessYearCriteria = businessYearCriteria.and(By.field(dateKey, FieldOperator.lessOrEqual, closeTrx.date));
		}
		return businessYearCriteria;
	}

	/**
	 * With start 1.7.2025 and end 30.6.2026 this gives "2025/26"; with the same year or a null end
	 * it gives "2025". For four-digit years these are the 4 and 7 character lengths that validate
	 * accepts.
	 */
	public static String getStandardName(@NotNull LocalDate start, @Nullable LocalDate end) {
		String name = String.valueOf(start.getYear());
		if (end != null) {
			boolean isCalendarYear = (start.getYear() == end.getYear());
			if (!isCalendarYear) {
				String year = String.valueOf(end.getYear());
				name += "/" + year.substring(year.length() - 2, year.length());
			}
		}
		return name;
	}

	/**
	 * First takes any cached year whose inclusive range holds the date. Failing that, it takes the
	 * latest-starting year that began on or before the date, which covers dates after the last
	 * year's end. It returns null when the date precedes every start.
	 */
	public static BusinessYear getAt(LocalDate date) {
		Optional<BusinessYear> containingYear = Codes.get(BusinessYear.class).stream().filter(y -> !y.start.isAfter(date) && !y.end.isBefore(date)).findAny();
		
		return containingYear.orElseGet(() -> {
			Optional<BusinessYear> startedYear = Codes.get(BusinessYear.class).stream().sorted().filter(y -> !y.start.isAfter(date)).findFirst();
			return startedYear.orElse(null);
		});
	}
	
	/**
	 * A date counts as open only when it lies strictly after the closing booking date of the
	 * latest-ending closed year; with no closed year, every date is open.
	 */
	public static boolean openAt(@NotNull LocalDate date) {
		BusinessYear lastClosedBusinessYear = Backend.execute(new GetLastClosedBusinessYear(), true);
		if (lastClosedBusinessYear != null) {
			return lastClosedBusinessYear.closeTrx.date.isBefore(date);
		} else {
			return true;
		}
	}

	private static class GetLastClosedBusinessYear implements Transaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		@Override
		public BusinessYear execute() {
			// A non-null closeTrx marks a closed year; ordering by end descending with limit 1
			// yields the latest one.
			List<BusinessYear> closedBusinessYears = repository().find(BusinessYear.class, By.field($.closeTrx, FieldOperator.notEqual, null).order($.end, false).limit(1));
			return closedBusinessYears.isEmpty() ? null : closedBusinessYears.get(0);
		}
	}
	
	public static class GetLastOpenBusinessYear implements Transaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		@Override
		public BusinessYear execute() {
			// A null closeTrx marks an open year; this yields the one with the latest end.
			List<BusinessYear> openBusinessYears = repository().find(BusinessYear.class, By.field($.closeTrx, null).order($.end, false).limit(1));
			return openBusinessYears.isEmpty() ? null : openBusinessYears.get(0);
		}
	}
}

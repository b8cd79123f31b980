/*
 * Defines a ledger account keyed by a number whose first digit picks its kind, with stored
 * balances in the base currency and in the account's own currency. A historical balance is read
 * from the running balance stored on the latest booking up to a date, choosing between the latest
 * opening and the latest other booking. Group accounts cover a number range found by multiplying
 * the group number by ten until it reaches the configured start of non-group numbers. Each balance
 * account has at most one live opening booking per business year; changing it reverses the old
 * booking and books a new one.
 */
package lish.model.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.AccountStornoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.model.admin.Settings;
import lish.model.common.Dbo;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadOneTransaction;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.repository.query.Query;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class Account extends Dbo implements Code, Rendering, Validation {
    /**
     * Key object used to name fields in queries and to detect key-path calls in the derived
     * getters below.
     */
    public static final Account $ = Keys.of(Account.class);

    public Integer id;

    /**
     * Its first digit drives isBalance, isProfitLoss and which side of an opening booking the
     * account sits on.
     */
    @Width(70)
    @NotEmpty
    @Comment("1: Aktiven, 2: Passiven, 3-9: Erfolgskonten")
    public Integer number;

    @NotEmpty
    public Boolean isGroup = false;

    @NotEmpty
    public Boolean essential = false;

    @Size(255)
    @Width(250)
    @NotEmpty
    public String name;

    @Size(3)
    @NotEmpty
    @Width(50)
    public String currency;
    
    /**
     * Positive means a debit (soll) balance and negative a credit (haben) balance, as the soll and
     * haben getters below read it.
     */
    @Decimal(2)
    @Comment("Saldo in Basiswährung")
    @NotEmpty(zeroAllowed = true)
    public BigDecimal saldo = BigDecimal.ZERO;

    @Decimal(2)
    @Comment("Saldo in Währung des Kontos")
    @NotEmpty(zeroAllowed = true)
    public BigDecimal saldoCcy = BigDecimal.ZERO;

    
    /**
     * Transient, so it is not stored with the account.
     */
    public transient BankAccount bankAccount;

    /**
     * Half-open number interval: start is included and endExclusive is not, so [2100, 2200) holds
     * 2100 to 2199.
     */
    public record AccountRange(int start, int endExclusive) {
        /**
         * Passing this null to getAccounts drops the active filter, so both active and inactive
         * accounts are returned.
         */
        public static final Boolean ACTIVE_AND_INACTIVE = null;

        public boolean contains(int number) {
            return start <= number && endExclusive > number;
        }

        public boolean contains(Account account) {
            return contains(account.number);
        }

        /**
         * Runs the query as a backend transaction and returns the accounts in the range, ordered
         * by number.
         */
        public List<Account> getAccounts(Boolean active) {
            Criteria criteriaActive = active != null ? By.field($.active, active) : By.ALL;
            return Backend.execute((Transaction<List<Account>> & Serializable) () ->
                    Backend.getInstance().getRepository()
                    .find(Account.class,
                            By.field($.number, FieldOperator.greaterOrEqual, start)
                            .and(By.field($.number, FieldOperator.less, endExclusive))
                            .and(criteriaActive)
                            .order($.number)
                    ), true);

        }
    }

    /**
     * On the key object it returns a method key so the derived property can be used as a column;
     * otherwise it is the plain decimal number.
     */
    @Width(70)
    public String getNumberString() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "numberString");
        return Integer.toString(number);
    }


    /**
     * Null rather than zero for a non-positive balance leaves the debit column blank.
     */
    @Decimal(2)
    public BigDecimal getSoll() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "soll");
        return saldo != null && saldo.signum() > 0 ? saldo : null;
    }

    /**
     * Unlike getSoll this never returns null: zero or a credit balance both give zero.
     */
    @Decimal(2)
    public BigDecimal getSoll0() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "soll0");
        return saldo != null && saldo.signum() >= 0 ? saldo : BigDecimal.ZERO;
    }

    /**
     * Writes the value straight into saldo, so a debit entry is stored as a positive balance.
     */
    public void setSoll0(BigDecimal soll) {
        this.saldo = soll;
    }

    /**
     * A credit balance of -250 is shown here as 250; debit or zero balances give null.
     */
    @Decimal(2)
    public BigDecimal getHaben() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "haben");
        return saldo != null && saldo.signum() < 0 ? saldo.negate() : null;
    }

    /**
     * A zero balance gives zero here as well as in getSoll0, because negating zero yields zero.
     */
    @Decimal(2)
    public BigDecimal getHaben0() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "haben0");
        return saldo != null && saldo.signum() <= 0 ? saldo.negate() : BigDecimal.ZERO;
    }

    /**
     * Stores the negation, so entering 100 as credit sets saldo to -100; null stays null.
     */
    public void setHaben0(BigDecimal haben) {
        this.saldo = haben != null ? haben.negate() : null;
    }

    @Override
    public CharSequence render() {
        return getNumberString() + " - " + name;
    }

    /**
     * Takes the running balance stored on the latest booking up to date; it reads the soll-side or
     * haben-side saldo depending on which side this account was on. With no booking yet it is
     * zero.
     */
    public BigDecimal getSaldo(Repository repository, LocalDate date) {
        AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
        if (lastAccountTrx != null) {
            boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount);
            return isSoll ? lastAccountTrx.sollAccountSaldo : lastAccountTrx.habenAccountSaldo;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * For the tenant currency the base balance is already the account-currency balance. Otherwise
     * the currency balances are read from the AccountTrxCcy that shares the booking's id.
     */
    public BigDecimal getSaldoCcy(Repository repository, LocalDate date) {
        if (Settings.get().currency.equals(currency)) {
            return getSaldo(repository, date);
        }
        AccountTrx lastAccountTrx = getLastAccountTrxBefore(repository, date);
        if (lastAccountTrx != null) {
            boolean isSoll = EqualsHelper.equalsById(this, lastAccountTrx.sollAccount);
            AccountTrxCcy lastAccountTrxCcy = repository.read(AccountTrxCcy.class, lastAccountTrx.id);
            return isSoll ? lastAccountTrxCcy.sollAccountSaldoCcy : lastAccountTrxCcy.habenAccountSaldoCcy;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Runs one query for the latest opening and one for the latest other booking, then keeps the
     * later one. On the same date the non-opening booking wins, because the opening is only chosen
     * when it is strictly later.
     */
    private AccountTrx getLastAccountTrxBefore(Repository repository, LocalDate date) {
        List<AccountTrx> lastNoOpeningTransactionList = repository.find(AccountTrx.class, createLastAccountTrxBeforeQuery(date, false));
        List<AccountTrx> lastOpeningTransactionList = repository.find(AccountTrx.class, createLastAccountTrxBeforeQuery(date,  true));
        AccountTrx lastNoOpeningTransaction = !lastNoOpeningTransactionList.isEmpty() ? lastNoOpeningTransactionList.get(0) : null;
        AccountTrx lastOpeningTransaction = !lastOpeningTransactionList.isEmpty() ? lastOpeningTransactionList.get(0) : null;

        if (lastNoOpeningTransaction != null) {
            if (lastOpeningTransaction != null && lastNoOpeningTransaction.date.compareTo(lastOpeningTransaction.date) < 0) {
                return lastOpeningTransaction;
            } else {
                return lastNoOpeningTransaction;
            }
        } else {
            return lastOpeningTransaction;
        }
    }

    /**
     * Matches bookings on or before date where this account is on either side. Sorting by date and
     * then id, both descending, with limit 1 makes the highest id win among bookings on the same
     * day.
     */
    private Query createLastAccountTrxBeforeQuery(LocalDate date, boolean opening) {
        return By.field(AccountTrx.$.date, FieldOperator.lessOrEqual, date)
                .and(By.field(AccountTrx.$.sollAccount, this).or(By.field(AccountTrx.$.habenAccount, this)))
                .and(By.field(AccountTrx.$.type, opening ? FieldOperator.equal : FieldOperator.notEqual, AccountTrx.AccountTrxType.opening))
                .order(AccountTrx.$.date, false)
                .order(AccountTrx.$.id, false)
                .limit(1);
    }

    /**
     * Reads the single account with this number through the backend.
     */
    public static Account get(int number) {
        ReadOneTransaction<Account> transaction = new ReadOneTransaction<>(Account.class, By.field($.number, number), false);
        return Backend.execute(transaction, true);
    }

    /**
     * Right-padding with '\0', the smallest char, makes a group sort just before its children: "1"
     * sorts before "10", and "10" before "1000".
     */
    public String getSortString() {
        return StringUtils.padRight(Integer.toString(number), 6, '\0');
    }

    /**
     * Divides by ten until one digit is left, so 2150 gives 2 and 7 gives 7.
     */
    public int getFirstDigit() {
        int digit = number;
        while (digit > 9) {
            digit /= 10;
        }
        return digit;
    }

    /**
     * Uses the non-group start from the account configuration.
     */
    public static AccountRange getRange(int accountGroupNumber) {
        return getRange(accountGroupNumber, Account.get().getNonGroupAccountNumberStart());
    }

    /**
     * Example with group 21 and start 1000: 21 becomes 210 and then 2100 while the size grows to
     * 100, giving [2100, 2200). A number already at or above start gives a one-number range.
     */
    public static AccountRange getRange(int accountGroupNumber, int nonGroupAccountNumberStart) {
        int rangeStart = accountGroupNumber;
        int rangeSize = 1;
        while (rangeStart < nonGroupAccountNumberStart) {
            rangeStart *= 10;
            rangeSize *= 10;
        }
        int rangeEnd = rangeStart + rangeSize;
        return new AccountRange(rangeStart, rangeEnd);
    }

    /**
     * Throws for a non-group account, because only groups have a range.
     */
    public boolean contains(@NotNull Account account) {
        if (!isGroup) throw new IllegalArgumentException("Konto ist keine Gruppe");
        return getRange(number).contains(account.number);
    }

    /**
     * Balance accounts have first digit 1 (assets) or 2 (liabilities); 0 also passes this check.
     */
    public boolean isBalance() {
        return getFirstDigit() <= 2;
    }

    /**
     * Only first digits 3 to 8 count here, so an account starting with 9 is neither balance nor
     * profit/loss.
     */
    public boolean isProfitLoss() {
        return getFirstDigit() >= 3 && getFirstDigit() < 9;
    }
    
    public boolean isTenantCurrency() {
        return StringUtils.equals(currency, Settings.get().currency);
    }

    /**
     * Transient display flag that forces bold even for non-group accounts.
     */
    public transient boolean bold = false;

    @Override
    public Collection<FontStyle> getFontStyles() {
        // Null keeps the default style; a set bold flag or a group account gives bold.
        return !bold && !Boolean.TRUE.equals(isGroup) ? null : BOLD;
    }

    @Override
    public List<ValidationMessage> validate() {
        List<ValidationMessage> validationMessages = new ArrayList<>();
        if (currency != null && !Settings.get().getActiveCurrencies().contains(currency)) {
            validationMessages.add(Validation.createInvalidValidationMessage($.currency));
        }
        return validationMessages;
    }
    
    @Nullable
    public AccountTrx getOpeningTransaction(@Nullable BusinessYear businessYear) {
        if (businessYear == null) {
            return null;
        }
        return Backend.execute((Transaction<AccountTrx> & Serializable) () -> {
            boolean active = getFirstDigit() == 1;
            List<AccountTrx> trxs = Backend.getInstance().getRepository()
                    .find(AccountTrx.class, By
                        .field(AccountTrx.$.type, AccountTrx.AccountTrxType.opening)
                        .and(businessYear.criteria(AccountTrx.$.date))
                        .and(By.field(active ? AccountTrx.$.sollAccount : AccountTrx.$.habenAccount, this))
                    );
            // skip reversed openings and negative (storno) entries
            trxs = trxs.stream().filter(t -> 
                    Backend.getInstance().getRepository().read(AccountStornoTrx.class, t.id) == null &&
                    t.amount.signum() >= 0).toList();
            
            if (trxs.size() > 1) {
                throw new IllegalStateException("Business year " + businessYear.name + " has " + trxs.size() + " opening transactions on account " + this.number + " (id: " + this.id + ")");
            }
            return !trxs.isEmpty() ? trxs.get(0) : null;
        }, true);
    }
    
    @NotNull
    public BigDecimal getOpeningSaldo(@NotNull BusinessYear businessYear) {
        AccountTrx openingTransaction = getOpeningTransaction(businessYear);
        if (openingTransaction == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = openingTransaction.amount;
        return getFirstDigit() == 1 ? amount : amount.negate();
    }
    
    /**
     * Uses the same year as the pre-edit year, for when the year itself did not change.
     */
    public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount, @NotNull Account openingAccount) {
        updateOpening(businessYear, amount, openingAccount, businessYear);
    }
    
    /**
     * The old opening is looked up in preEditBusinessYear, so editing a year's start still finds
     * the earlier booking. A new booking happens only when there was none and amount is not zero,
     * or when the amount or date differs. The old one is reversed first. An amount of zero with an
     * old opening still books a zero-amount opening.
     */
    public void updateOpening(@NotNull BusinessYear businessYear, @NotNull BigDecimal amount, @NotNull Account openingAccount, @Nullable BusinessYear preEditBusinessYear) {
        // Only non-negative amounts; the debit or credit side is chosen from the account kind
        // instead.
        if (amount.signum() < 0) {
            throw new IllegalArgumentException();
        }
        // Opening balances exist only for balance accounts.
        if (!this.isBalance()) {
            throw new IllegalArgumentException();
        }
        boolean active = this.getFirstDigit() == 1;
        AccountTrx oldOpeningTransaction = preEditBusinessYear != null ? this.getOpeningTransaction(preEditBusinessYear) : null;
        

        if ( (oldOpeningTransaction == null && amount.signum() != 0) || 
                (oldOpeningTransaction != null && oldOpeningTransaction.amount.compareTo(amount) != 0) || 
                (oldOpeningTransaction != null && oldOpeningTransaction.date.compareTo(businessYear.start) != 0) ) {
            if (oldOpeningTransaction != null) {
                new AccountStornoTransaction(oldOpeningTransaction.id, null).execute();                
            }
            // Booked on the year's start date: the asset account is debited against
            // openingAccount, or credited for other accounts.
            AccountTrx accountTrx = new AccountTrx();
            accountTrx.type = AccountTrx.AccountTrxType.opening;
            accountTrx.date = businessYear.start;
            accountTrx.amount = amount;
            accountTrx.sollAccount = active ? this : openingAccount;
            accountTrx.habenAccount = active ? openingAccount : this;
            new AccountTransaction(accountTrx).execute();
        }
    }
    
    /**
     * Returns the AccountConfiguration instance that holds settings such as the non-group number
     * start.
     */
    public static AccountConfiguration get() {
        return lish.model.common.Code.getInstance(AccountConfiguration.class);
    }
}

/*
 * Opens a new business year from the editor dialog. It proposes dates, a name and account saldos,
 * asks for VAT data only when no VatMethod exists yet, and stores the result through
 * OpenBusinessYearTransaction. That transaction inserts the year and books an opening entry for
 * each balance account that has a saldo, against the opening account. It then checks that the
 * opening account ends at zero, creates a VatMethod and the UID setting if needed, and refreshes
 * profit and loss saldos. run sets noExistingVatMethod before super.run, and createObject,
 * buildVat and validate read it.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.List;
import java.util.Objects;

import lish.backend.finance.AccountSaldoSumTransaction;
import lish.backend.finance.AccountSaldoTransaction;
import lish.backend.finance.AccountTransaction;
import lish.frontend.util.FormElementList;
import lish.frontend.util.UidFormElement;
import lish.model.admin.Settings;
import lish.model.admin.UidUtils;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;

import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.SaveTransaction;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class BusinessYearCreator extends BusinessYearEditor {

	/**
	 * This flag is set in run before the editor starts and decides whether the VAT fields are
	 * shown, prefilled and validated.
	 */
	private boolean noExistingVatMethod;
	
	/**
	 * The inherited selection handling is replaced with nothing, because a new year does not
	 * depend on the selected one.
	 */
	@Override
	public void selectionChanged(BusinessYear businessYear) {
		// do nothing
	}	

	@Override
	public boolean isEnabled() {
		// The action is enabled only while every existing business year has a close transaction;
		// with no years at all it is enabled.
		return !Codes.get(BusinessYear.class).stream().anyMatch(b -> b.closeTrx == null);
	}
	
	@Override
	public void run() {
		if (!isEnabled()) {
			Frontend.showMessage("Es existiert bereits ein laufendes Geschäftsjahr");
			// The enabled state is evaluated again, so after the refusal the action shows as
			// disabled.
			setEnabled(isEnabled());
		} else {
			noExistingVatMethod = Codes.get(VatMethod.class).isEmpty();
			super.run();
		}
	}
	
	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();
		businessYear = new BusinessYear();
		// The new year starts the day after the latest year ends, or on 1 January of the current
		// year if no year exists.
		businessYear.start = lastBusinessYearEnd != null ? lastBusinessYearEnd.plusDays(1) : LocalDate.of(Year.now().getValue(), 1, 1);
		// One year minus a day, so a start on 1 March gives an end on the last day of February in
		// the following year.
		businessYear.end = businessYear.start.plusYears(1).minusDays(1);
		// The empty fallback name is used only when the dates are not usable.
		businessYear.name = getName(businessYear.start, businessYear.end, "");
		businessYear.closeTrx = null;
		businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.einzelfirmaVereinfacht;
		init(businessYear);
		// Saldos are read as of the day before the start; these are the values that the opening
		// entries later book.
		setSaldoFrom(businessYear.accounts, businessYear.start);
		if (noExistingVatMethod) {
			// Prefill with UID, maybe we have to create VatMethod, maybe we have a UID but no VatMethod
			businessYear.uid = Settings.get().uid;
		}
		return businessYear;
	}
	
	@Override
	protected void initLastBusinessYearEnd() {
		// Sorting by end in descending order picks the year that ends last, whether it is open or
		// closed.
		BusinessYear lastBusinessYear = Backend.findFirst(BusinessYear.class, By.all().order(BusinessYear.$.end, false));
		lastBusinessYearEnd = lastBusinessYear != null ? lastBusinessYear.end : null;
	}
	
	/**
	 * Reads each account's saldo up to the day before date, so a date on 1 January reads up to 31
	 * December of the previous year. Accounts not in the tenant currency also get saldoCcy from a
	 * second call with the flag set to true.
	 */
	public static void setSaldoFrom(List<Account> accounts, LocalDate date) {
		accounts.stream().forEach(a -> {
			a.saldo = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), false));
			if (!a.isTenantCurrency()) {
				a.saldoCcy = Backend.execute(new AccountSaldoTransaction(a, date.minusDays(1), true));
			}
		});
	}

	/**
	 * Returns the closing entries of the closed year that ended last, dated on its close date,
	 * leaving out any that have an AccountStornoTrx with the same id. It returns null when no year
	 * is closed. requireNonNull fails if the close transaction has no date.
	 */
	private List<AccountTrx> getLastClosingTrxs() {
		BusinessYear lastClosedBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.closeTrx, FieldOperator.notEqual, null).order(BusinessYear.$.end, false).limit(1));
		if (lastClosedBusinessYear != null) {
			LocalDate closingDate = Objects.requireNonNull(lastClosedBusinessYear.closeTrx.date);
			List<AccountTrx> closingTrxs = Backend.find(AccountTrx.class, By.field(AccountTrx.$.type, AccountTrx.AccountTrxType.closing).and(By.field(AccountTrx.$.date, closingDate)));
			return closingTrxs.stream().filter(trx -> Backend.count(AccountStornoTrx.class, By.field(AccountStornoTrx.$.id, trx.id)) == 0).toList();
		} else {
			return null;
		}
	}
	
	@Override
	protected Form<BusinessYear> createForm() {
		Form<BusinessYear> form = super.createForm();
		
		// Changing either date rebuilds the name through getName, which keeps the current name
		// when the dates are not usable.
		form.addDependency(BusinessYear.$.start, (newValue, businessYear) -> getName(newValue, businessYear.end, businessYear.name),
				BusinessYear.$.name);
		form.addDependency(BusinessYear.$.end, (newValue, businessYear) -> getName(businessYear.start, newValue, businessYear.name),
				BusinessYear.$.name);
		
		return form;
	}
	
	private String getName(LocalDate start, LocalDate end, String name) {
		// The standard name needs a valid start and an end that is not marked invalid; otherwise
		// the current name stays, so a half-typed date does not erase it.
		if (InvalidValues.isValid(start) && !InvalidValues.isInvalid(end)) {
			return BusinessYear.getStandardName(start, end);
		} else {
			return name;
		}
	}
	
	@Override
	protected void buildVat(Form<BusinessYear> form) {
		// The VAT fields appear only when no VatMethod exists; once one exists, the section is
		// left out.
		if (noExistingVatMethod) {
			// we must either create VatMethod or we have a UID, but no VatMethod
			form.group("vat");
			form.setIgnoreCaption(false);
			FormElementList line = new FormElementList();
			line.add(BusinessYear.$.vatMethodType, 4).add("", 2).add(new UidFormElement(BusinessYear.$.uid), 4).add("", 12);
			form.line(line.toArray());
		}
	}
	
	@Override
	protected void validate(BusinessYear businessYear, List<ValidationMessage> validationMessages) {
		super.validate(businessYear, validationMessages);
		
		// The VAT checks apply only when the fields were shown. A type is always required, and a
		// UID only if the year has a VAT method; the UID's format is checked only when it is not
		// empty, so an empty UID gets just the not-empty message.
		if (noExistingVatMethod) {
			Validation.validateNotEmpty(businessYear, validationMessages, BusinessYear.$.vatMethodType);
			
			if (businessYear.hasVatMethod()) {
				Validation.validateNotEmpty(businessYear, validationMessages, BusinessYear.$.uid);
				if (!StringUtils.isEmpty(businessYear.uid)) {
					UidUtils.validate(BusinessYear.$.uid, businessYear.uid, true, validationMessages);
				}
			}
		}
	}
	
	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		// Saving runs on the backend as one transaction.
		return Backend.execute(new OpenBusinessYearTransaction(businessYear));
	}
	
	@Override
	protected void finished(BusinessYear result) {
		super.finished(result);
		// Listeners are notified only after the inherited finishing step.
		fireChange();
	}

	public static class OpenBusinessYearTransaction extends SaveTransaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		/**
		 * These criteria are evaluated once, when the class loads. With a start value s, balance
		 * accounts have numbers from s to 3s - 1 and profit and loss accounts from 3s upward; for
		 * s = 1000 that is 1000 to 2999 and 3000 onward.
		 */
		public static final Criteria BALANCE_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart()).and(
				By.field(Account.$.number, FieldOperator.less, Account.get().getNonGroupAccountNumberStart() * 3));  
		public static final Criteria PROFIT_LOSS_ACCOUNTS = By.field(Account.$.number, FieldOperator.greaterOrEqual, Account.get().getNonGroupAccountNumberStart() * 3);
		
		public OpenBusinessYearTransaction(BusinessYear businessYear) {
			super(businessYear);
		}

		@Override
		public BusinessYear execute() {
			// The open-year rule is checked again inside the transaction, because the check in
			// isEnabled ran earlier, on the client.
			if (repository().count(BusinessYear.class, By.field(BusinessYear.$.closeTrx, null)) > 0) {
				throw new IllegalStateException("Es existiert bereits ein nicht abgeschlossenes Geschäftsjahr");
			}

			BusinessYear businessYear = (BusinessYear) getUnwrapped();
			if (businessYear.closeTrx != null)
				throw new IllegalArgumentException("Bei Geschäftsjahr Eröffnung darf Abschlussbuchung nicht gesetzt sein: " + businessYear.closeTrx.id + " / " + DateUtils.format(businessYear.closeTrx.date));
			// The year is inserted first, so it has its id before any entries are booked.
			businessYear.id = (Integer) insert(businessYear);
			
			Account openingAccount = Account.get().opening;
			if (businessYear.accounts != null) {
				// Only balance accounts that are also in the year's account list, matched by id,
				// get opening entries. A first digit of 1 marks an account as active and decides
				// the booking side.
				for (Account account : repository().find(Account.class, BALANCE_ACCOUNTS)) {
					businessYear.accounts.stream().filter(a -> EqualsHelper.equalsById(account, a)).findFirst().ifPresent(a -> createOpening(businessYear, a, openingAccount, a.getFirstDigit() == 1));
				}
			}
			
			// Every opening entry is booked against the opening account, so after balanced
			// openings its saldo must be zero; otherwise an exception is thrown.
			BigDecimal saldo = new AccountSaldoTransaction(openingAccount, null, false).execute();
			if (saldo.signum() != 0) {
				 throw new IllegalStateException("Eröffnungskonto muss nach allen Eröffnungsbuchungen wieder Saldo 0 haben");
			}
			
			// A VatMethod is created from the year's start only if none exists. The insert must
			// come before UpdateInvoiceAndBillTransaction, which runs from that date.
			if (businessYear.hasVatMethod() && count(VatMethod.class, By.ALL) == 0) {
				// we need a vatMethod
				VatMethod vatMethod = new VatMethod();
				vatMethod.vatMethodType = businessYear.vatMethodType;
				vatMethod.from = businessYear.start;
				insert(vatMethod);
				new VatMethodTablePage.UpdateInvoiceAndBillTransaction(vatMethod.from).execute();
			}
			
			if (!StringUtils.isEmpty(businessYear.uid)) {
				Settings settings = Settings.get();
				settings.uid = businessYear.uid;
				update(settings);
			}
			
			// Profit and loss saldos are restarted from the new year's start before all saldos are
			// recalculated.
			updateProfitLossAccounts(repository(), businessYear.start);
			
			new RecalculateSaldosTransaction().execute();

			return businessYear;
		}

		/**
		 * Sums each profit and loss account from the given date with no end date; accounts whose
		 * currency differs from the settings currency also get saldoCcy. The clone taken before
		 * the change lets only changed accounts be written and trigger a group update. number / 10
		 * gives the group number, so 3400 gives 340.
		 */
		public static void updateProfitLossAccounts(Repository repository, LocalDate from) {
			for (Account account : repository.find(Account.class, PROFIT_LOSS_ACCOUNTS)) {
				Account accountUnchanged = CloneHelper.clone(account);
				
				account.saldo = new AccountSaldoSumTransaction(account, from, null, false).execute();
				if (!StringUtils.equals(account.currency, Settings.get().currency)) {
					account.saldoCcy = new AccountSaldoSumTransaction(account, from, null, true).execute();
				}
				
				if (!EqualsHelper.equals(account, accountUnchanged)) {
					repository.update(account);
					AccountTransaction.updateGroupSaldo(repository, account.number / 10);
				}
			}
		}
		
		/**
		 * Group accounts and accounts with a zero saldo get no entry, and saldo must not be null.
		 * An active account is debited with its soll amount against the opening account; a passive
		 * one is credited with its haben amount, and the opening account is debited.
		 */
		public void createOpening(BusinessYear businessYear, Account account, Account openingAccount, boolean active) {
			if (!account.isGroup && account.saldo.signum() != 0) {
				AccountTrx accountTrx = new AccountTrx();
				accountTrx.type = AccountTrx.AccountTrxType.opening;
				accountTrx.date = businessYear.start;
				accountTrx.amount = active ? account.getSoll() : account.getHaben();
				accountTrx.sollAccount = active ? account : openingAccount;
				accountTrx.habenAccount = active ? openingAccount : account;
				new AccountTransaction(accountTrx).execute();
			}
		}
	}
}

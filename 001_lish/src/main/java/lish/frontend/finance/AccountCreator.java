/*
 * Creates a new account, optionally with bank details and an opening balance, in an editor. run
 * settles the business year and createObject builds an edit model holding the existing accounts.
 * The form proposes a free number and creates or drops the bank details when the account type
 * changes. validate checks the number's range, uniqueness and group. save inserts the account and
 * its bank details in one transaction. If the business year has an id and an opening balance is
 * given, save also books that balance on the account and adds it to the proprietor account's
 * opening.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.frontend.util.MoneyFormElement;
import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.mock.Mocking;

public class AccountCreator extends Editor<AccountCreator.AccountEditModel, Account> implements Mocking {

	@Override
	public void run() {
		// A business year passed without an id is kept. A null one, or one with an id, is replaced
		// by the last open business year.
		if (businessYear == null || businessYear.id != null) {
			businessYear = Backend.execute(new BusinessYear.GetLastOpenBusinessYear());
		}
		super.run();
	}

	// e.g. opening with value and adding accounts
	protected BusinessYear businessYear;
	/**
	 * When true the type choice is limited to bank and cash, and bank is preselected.
	 */
	private final boolean onlyBalanceAccount;

	/**
	 * No business year given, so run loads the last open one, and all account types are allowed.
	 */
	public AccountCreator() {
		this(null, false);
	}

	public AccountCreator(BusinessYear businessYear, boolean onlyBalanceAccount) {
		this.businessYear = businessYear;
		this.onlyBalanceAccount = onlyBalanceAccount;
	}

	@Override
	protected AccountEditModel createObject() {
		AccountEditModel editModel = new AccountEditModel();

		editModel.account.currency = Settings.get().currency;
		editModel.openingSaldo = BigDecimal.ZERO;

		// These accounts are the set that findFreeAccountNumber and the uniqueness check in
		// validate compare against.
		editModel.accounts = businessYear != null && businessYear.accounts != null ?  businessYear.accounts : Codes.get(Account.class);
		if (onlyBalanceAccount) {
			editModel.accountType = AccountType.bank;
			// Preselecting bank needs a proposed number and a bank account object right away,
			// because the type dependencies only run on a change.
			editModel.account.number = editModel.findFreeAccountNumber(AccountType.bank);
			editModel.bankAccount = new BankAccount();
		}

		return editModel;
	}

	protected Form<AccountEditModel> createForm() {
		Form<AccountEditModel> form = new Form<>(true, 3, 90);

		Object accountTypeFormElement = $.accountType;
		if (onlyBalanceAccount) {
			// The combo box has no empty entry, so the type cannot be cleared in this mode.
			accountTypeFormElement = new ComboBoxFormElement<>($.accountType, List.of(AccountType.bank, AccountType.cash), ComboBoxFormElement.NO_NULL_STRING);
		}

		form.line(accountTypeFormElement, "");
		form.line($.account.number, $.account.name, $.account.name);
		// The opening balance field appears only for a stored business year, matching the
		// condition under which save books it.
		if (businessYear != null && businessYear.id != null) {
			form.line(new MoneyFormElement($.openingSaldo, true), "", "");
		}
		form.line($.bankAccount.iban, $.bankAccount.bank);

		// Switching to bank starts with empty bank details; any other type sets them to null,
		// dropping what was entered.
		Form.PropertyUpdater<AccountType, BankAccount, AccountEditModel> bankAccountUpdater = (AccountType t, AccountEditModel o) -> {
			return t == AccountType.bank ? new BankAccount() : null;
		};

		// Each type change proposes the first free number for the new type, or null if the type
		// has no group.
		form.addDependency($.accountType, (AccountType t, AccountEditModel o) -> {
			return o.findFreeAccountNumber(t);
		}, $.account.number);
		form.addDependency($.accountType, bankAccountUpdater, $.bankAccount);

		return form;
	}

	@Override
	protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
		Integer number = editModel.account.number;
		// Nothing more is checked until both number and type are set. Each check below adds at
		// most one message and stops, so the list receives at most one entry from here.
		if (number == null || editModel.accountType == null) {
			return;
		}

		// Numbers below the first non-group number, or with more digits than accountNumberLength,
		// are invalid. With a length of 4, the number 10000 has 5 digits and fails.
		if (editModel.account.number < Account.get().getNonGroupAccountNumberStart() || String.valueOf(number).length() > Account.get().accountNumberLength) {
			validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
			return;
		}

		// The number must not be used by any account in the list loaded by createObject.
		if (editModel.accounts.stream().anyMatch(a -> a.number.equals(number))) {
			validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
			return;
		}

		switch (editModel.accountType) {
		case bank:
		case cash:
			Account liquidGroup = Account.get().liquidGroup;
			// Bank and cash accounts must belong to the liquid group.
			if (!liquidGroup.contains(editModel.account)) {
				validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
			}
			break;
		case profitLoss:
			if (!editModel.account.isProfitLoss()) {
				validationMessages.add(Validation.createInvalidValidationMessage($.account.number));
			}
			break;
		}
	}


	@Override
	protected Account save(AccountEditModel editModel) {
		// All inserts and opening bookings run in one backend transaction.
		Backend.execute((Transaction & Serializable) () -> {
			editModel.account.id = (Integer) Backend.getInstance().getRepository().insert(editModel.account);
			if (editModel.bankAccount != null) {
				// The bank account is stored under the same id as its account.
				editModel.bankAccount.id = editModel.account.id;
				Backend.getInstance().getRepository().insert(editModel.bankAccount);
			}
			if (businessYear != null && businessYear.id != null) {
				if (!EmptyObjects.isEmpty(editModel.openingSaldo)) {
					Account opening = Account.get().opening;
					editModel.account.updateOpening(businessYear, editModel.openingSaldo, opening);

					Account proprietorAccount = Account.get().proprietor;
					AccountTrx openingTransaction = proprietorAccount.getOpeningTransaction(businessYear);
					// The proprietor's opening becomes its current opening amount plus the new
					// balance. With 1000 already opened and 250 entered, it is set to 1250;
					// without an opening transaction it is set to 250.
					proprietorAccount.updateOpening(businessYear, editModel.openingSaldo.add(openingTransaction != null ? openingTransaction.amount : BigDecimal.ZERO), opening);
				}
				assertSingleOpeningTransaction(businessYear);
			}
			return null;
		});

		// After the transaction the returned account gets the bank details and balance, so callers
		// see them without reloading.
		editModel.account.bankAccount = editModel.bankAccount;
		editModel.account.saldo = editModel.openingSaldo;
		return editModel.account;
	}

	/**
	 * Loads all accounts and looks up the opening transaction of each one whose first digit is at
	 * most 2. The results are discarded; only what getOpeningTransaction does during the lookup
	 * takes effect.
	 */
	public static void assertSingleOpeningTransaction(BusinessYear businessYear) {
		List<Account> accounts = Backend.getInstance().getRepository().find(Account.class, By.all());
		accounts.stream().filter(a -> a.getFirstDigit() <= 2).forEach(a -> a.getOpeningTransaction(businessYear));
	}



	public void mock() {
		AccountEditModel editModel = getObject();
		editModel.accountType = AccountType.bank;
		editModel.account.number = editModel.findFreeAccountNumber(editModel.accountType);
		editModel.bankAccount = new BankAccount();
		editModel.bankAccount.mock();
		// Random whole balance from 0 to 999.
		editModel.account.saldo = BigDecimal.valueOf((int) (Math.random() * 100 * 10));
		// Notifies the editor that the edited object changed after the fields were filled.
		objectChanged();
	}

	public static class AccountEditModel {
		public static final AccountEditModel $ = Keys.of(AccountEditModel.class);

		public enum AccountType {
			cash,
			bank,
			profitLoss
		}

		@NotEmpty
		public AccountType accountType;

		public Account account;

		/**
		 * openingSaldo and accounts are transient; they only serve the editing and are not part of
		 * the account.
		 */
		public transient BigDecimal openingSaldo;

		@Enabled("isBankAccount")
		public BankAccount bankAccount;

		public Boolean isBankAccount;

		public transient List<Account> accounts;

		public AccountEditModel() {
			this.account = new Account();
		}

		public boolean isBankAccount() {
			return accountType == AccountType.bank;
		}

		/**
		 * Counts up from the start of the group's number range until no account in the list uses
		 * the number. With a range starting at 1000 and 1000 and 1001 taken, the result is 1002.
		 * The counter is an AtomicInteger because the lambda needs a changeable, effectively final
		 * value.
		 */
		public Integer findFreeAccountNumber(AccountType accountType) {
			// The parameter, as a dependency runs before the new type is in the model
			Integer groupNumber = getGroupNumber(accountType);
			if (groupNumber != null) {
				AtomicInteger freeNumber = new AtomicInteger(Account.getRange(groupNumber).start());
				while(accounts.stream().anyMatch(a -> a.number.equals(freeNumber.get()))) {
					freeNumber.addAndGet(1);
				}
				return freeNumber.get();
			} else {
				return null;
			}
		}

		/**
		 * Only cash and bank map to a group, the liquid group; profitLoss and null give null, so
		 * no number is proposed.
		 */
		private Integer getGroupNumber(AccountType accountType) {
			if (accountType == null) {
				return null;
			}
			Integer groupNumber;
			switch (accountType) {
			case cash:
			case bank:
				groupNumber = Account.get().liquidGroup.number;
				break;
			default:
				return null;
			}
			return groupNumber;
		}

	}

}

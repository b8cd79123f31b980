/*
 * Edits an existing account from a table selection, reusing AccountCreator's edit model.
 * selectionChanged stores the chosen account and looks up its bank account under the same id,
 * which is how AccountCreator stores it. createObject copies both, the form shows the number
 * read-only, and save writes back only the name and the bank details.
 */
package lish.frontend.finance;

import static lish.frontend.finance.AccountCreator.AccountEditModel.$;

import java.io.Serializable;
import java.util.List;

import lish.frontend.finance.AccountCreator.AccountEditModel.AccountType;
import lish.model.finance.Account;
import lish.model.finance.BankAccount;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;

public class AccountEditor extends AccountCreator implements TablePage.ObjectAction<Account> {

	private Account account;
	private BankAccount bankAccount;

	@Override
	public void selectionChanged(Account account) {
		this.account = account;
		// The bank account shares the account's id, so it is looked up by that id; the action is
		// enabled only with a selection.
		this.bankAccount = account != null ? Codes.get(BankAccount.class, account.id) : null;
		setEnabled(account != null);
	}

	@Override
	protected AccountEditModel createObject() {
		AccountEditModel editModel = new AccountEditModel();

		// Edits a deep copy, so cancelling leaves the selected account unchanged.
		CloneHelper.deepCopy(account, editModel.account);
		if (bankAccount != null) {
			editModel.accountType = AccountType.bank;
			editModel.bankAccount = CloneHelper.clone(bankAccount);
		} else {
			// Accounts without bank details are shown with the cash type.
			editModel.accountType = AccountType.cash;
		}

		return editModel;
	}

	@Override
	protected Form<AccountEditModel> createForm() {
		Form<AccountEditModel> form = new Form<>(true, 3, 90);

		form.line(Form.readonly($.account.number), $.account.name);
		if (bankAccount != null) {
			form.line($.bankAccount.iban, $.bankAccount.bank);
		}

		return form;
	}

	@Override
	protected void validate(AccountEditModel editModel, List<ValidationMessage> validationMessages) {
	}


	@Override
	protected Account save(AccountEditModel editModel) {
		Backend.execute((Transaction & Serializable) () -> {
			// Re-reads the stored account and copies only the name, so the other stored fields
			// stay as they are.
			Account account = Backend.getInstance().getRepository().read(Account.class, editModel.account.id);
			account.name = editModel.account.name;
			Backend.getInstance().getRepository().update(account);

			if (editModel.bankAccount != null) {
				Backend.getInstance().getRepository().update(editModel.bankAccount);
			}
			return null;
		});
		return editModel.account;
	}

}

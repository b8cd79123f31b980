/*
 * Creates an AccountTrx of type manual and lets the user enter date, amount, both accounts and a
 * description. It saves through an AccountTransaction executed by the backend.
 */
package lish.frontend.finance;

import java.util.Comparator;
import java.util.List;

import lish.backend.finance.AccountTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.util.Codes;

/**
 * Books one transaction by hand between two active accounts.
 */
public class ManualAccountTransactionEditor extends Editor.SimpleEditor<AccountTrx> {

	@Override
	protected AccountTrx createObject() {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = AccountTrx.AccountTrxType.manual;
		return accountTrx;
	}

	@Override
	protected Form<AccountTrx> createForm() {
		// Groups only sum up their accounts and can't be booked on.
		List<Account> accounts = Codes.get(Account.class).stream().filter(a -> !a.isGroup && a.isActive()).sorted(Comparator.comparing(a -> a.number)).toList();

		Form<AccountTrx> form = new Form<>(2);
		form.line(AccountTrx.$.date, new MoneyFormElement(AccountTrx.$.amount, true));
		form.line(new ComboBoxFormElement<>(AccountTrx.$.sollAccount, accounts), new ComboBoxFormElement<>(AccountTrx.$.habenAccount, accounts));
		form.line(AccountTrx.$.description);
		return form;
	}

	@Override
	protected AccountTrx save(AccountTrx accountTrx) {
		// The transaction returns the id of the stored booking, which is set on the object handed
		// back to the editor.
		accountTrx.id = Backend.execute(new AccountTransaction(accountTrx));
		return accountTrx;
	}

}

package lish.frontend.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.finance.AccountSaldoTransaction;
import lish.frontend.util.MoneyFormElement;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

/**
 * Edits the selected business year: its dates and the opening balances of the balance accounts.
 * Actives are entered on the soll side, passives on the haben side.
 */
public class BusinessYearEditor extends Editor.SimpleEditor<BusinessYear> implements TablePage.ObjectAction<BusinessYear> {

	private BusinessYear selectedBusinessYear;
	protected BusinessYear businessYear;
	// End of the year before; a new year is proposed to start the day after
	protected LocalDate lastBusinessYearEnd;

	public BusinessYearEditor() {
		// The editor stays off until selectionChanged enables it for an open year.
		setEnabled(false);
	}

	@Override
	public void selectionChanged(BusinessYear businessYear) {
		this.selectedBusinessYear = businessYear;
		// A closed year takes no bookings anymore, so its openings can't change either.
		setEnabled(businessYear != null && businessYear.closeTrx == null);
	}

	@Override
	protected BusinessYear createObject() {
		initLastBusinessYearEnd();
		// The editor works on a clone. The selected year stays unchanged and is passed to save as
		// the year before the edit.
		businessYear = CloneHelper.clone(selectedBusinessYear);
		// The complete chart shows every opening the year has; the simplified mode can still be chosen.
		businessYear.businessYearEditMode = BusinessYear.BusinessYearEditMode.kompletterKontoRahmen;
		init(businessYear);
		// While editing, saldo holds each account's opening for this year. Groups get none.
		businessYear.accounts.stream().filter(a -> !a.isGroup).forEach(a -> a.saldo = a.getOpeningSaldo(businessYear));
		return businessYear;
	}

	protected void initLastBusinessYearEnd() {
		// This is the latest year that ends before the selected start. It is null for the first
		// year.
		BusinessYear previousBusinessYear = Backend.findFirst(BusinessYear.class, By.field(BusinessYear.$.end, FieldOperator.less, selectedBusinessYear.start).order(BusinessYear.$.end, false));
		lastBusinessYearEnd = previousBusinessYear != null ? previousBusinessYear.end : null;
	}

	/**
	 * Loads all balance accounts (groups included, sorted like the chart of accounts) and the
	 * pairs shown for the edit mode that is set.
	 */
	protected void init(BusinessYear businessYear) {
		List<Account> accounts = new ArrayList<>(Backend.find(Account.class, By.all()));
		// Only balance accounts have openings.
		accounts.removeIf(a -> !a.isBalance());
		accounts.sort(Comparator.comparing(Account::getSortString));
		businessYear.accounts = accounts;
		businessYear.accountPairs = businessYear.getAccountPairs();
	}

	@Override
	protected Form<BusinessYear> createForm() {
		// 24 narrow columns (18 percent of the usual width), so the dialog fits the screen
		Form<BusinessYear> form = new Form<>(true, 24, 18);
		form.line(BusinessYear.$.name, BusinessYear.$.start, BusinessYear.$.end, Form.noNull(BusinessYear.$.businessYearEditMode));

		form.group("openingBalances");
		form.line(new TableFormElement<>(BusinessYear.$.accountPairs, new AccountPairFormFactory(), true));
		form.line("", "", new MoneyFormElement(BusinessYear.$.saldoOpening, false), new MoneyFormElement(BusinessYear.$.getSaldo(), false));

		// The pairs are taken from the edited object itself, as they share its accounts.
		form.addDependency(BusinessYear.$.businessYearEditMode, (mode, b) -> businessYear.getAccountPairs(), BusinessYear.$.accountPairs);
		form.addDependency(BusinessYear.$.accountPairs, (pairs, b) -> updateSaldoOpening(), BusinessYear.$.saldoOpening);
		// The dependency fires only on a change, so the equity is computed once here for the first
		// display.
		businessYear.saldoOpening = updateSaldoOpening();

		buildVat(form);
		return form;
	}

	/**
	 * The simplified mode asks only for cash and bank, so there the equity takes the difference
	 * and the opening booking nets to zero. Returns the equity (haben side).
	 */
	private BigDecimal updateSaldoOpening() {
		// The proprietor account must be among the balance accounts, otherwise orElseThrow ends
		// the dialog.
		Account proprietor = businessYear.accounts.stream().filter(a -> EqualsHelper.equalsById(a, Account.get().proprietor)).findFirst().orElseThrow();
		if (!businessYear.businessYearEditMode.showPassive()) {
			// For example, cash 1000 and bank 4000 give the equity a saldo of -5000. In the
			// complete mode the equity keeps what was entered.
			BigDecimal others = businessYear.accounts.stream().filter(a -> !a.isGroup && a != proprietor && a.saldo != null).map(a -> a.saldo).reduce(BigDecimal.ZERO, BigDecimal::add);
			proprietor.saldo = others.negate();
		}
		return proprietor.getHaben0();
	}

	protected void buildVat(Form<BusinessYear> form) {
		// VAT methods of existing years are kept in the VatMethodTablePage
	}

	@Override
	protected BusinessYear save(BusinessYear businessYear) {
		return Backend.execute(new SaveBusinessYearTransaction(businessYear, selectedBusinessYear));
	}

	/**
	 * One row: an active account on the left, a passive one on the right. Groups are shown
	 * without amount.
	 */
	private static class AccountPairFormFactory implements TableFormElement.TableRowFormFactory<BusinessYear.AccountPair> {

		@Override
		public Form<BusinessYear.AccountPair> create(BusinessYear.AccountPair pair, int row, boolean editable) {
			Form<BusinessYear.AccountPair> form = new Form<>(editable, 4);
			// Only the first row shows captions, and they serve as column headers.
			form.setIgnoreCaption(row > 0);
			form.line(account(pair.left, BusinessYear.AccountPair.$.left), amount(pair.left, BusinessYear.AccountPair.$.left.getSoll0(), editable),
					account(pair.right, BusinessYear.AccountPair.$.right), amount(pair.right, BusinessYear.AccountPair.$.right.getHaben0(), editable));
			return form;
		}

		private static Object account(Account account, Account key) {
			// An empty cell stands where one side has fewer accounts than the other.
			return account != null ? Form.readonly(key) : "";
		}

		private static Object amount(Account account, BigDecimal key, boolean editable) {
			return account != null && !account.isGroup ? new MoneyFormElement(key, editable) : "";
		}
	}

	/**
	 * Saves the dates and books each changed opening again. The year before the edit is needed to
	 * find the old openings when the start has moved.
	 */
	@Isolation(Isolation.Level.SERIALIZABLE)
	public static record SaveBusinessYearTransaction(BusinessYear businessYear, BusinessYear preEditBusinessYear) implements Transaction<BusinessYear> {
		private static final long serialVersionUID = 1L;

		@Override
		public BusinessYear execute() {
			// The dates are stored first, so the openings are booked for the new start.
			update(businessYear);

			Account openingAccount = Account.get().opening;
			for (Account account : businessYear.accounts) {
				if (!account.isGroup) {
					// Openings are stored positive: actives on the soll, passives on the haben side.
					BigDecimal amount = account.getFirstDigit() == 1 ? account.saldo : account.saldo.negate();
					account.updateOpening(businessYear, amount, openingAccount, preEditBusinessYear);
				}
			}

			BigDecimal saldo = new AccountSaldoTransaction(openingAccount, null, false).execute();
			if (saldo.signum() != 0) {
				// The exception ends the save when the soll and haben sides of the openings
				// differ.
				throw new IllegalStateException("Eröffnungskonto muss nach allen Eröffnungsbuchungen wieder Saldo 0 haben");
			}

			// Profit and loss saldos count from the start of the year.
			if (!businessYear.start.equals(preEditBusinessYear.start)) {
				BusinessYearCreator.OpenBusinessYearTransaction.updateProfitLossAccounts(repository(), businessYear.start);
			}
			// The year is read again, so the caller gets the stored state.
			return read(BusinessYear.class, businessYear.id);
		}
	}
}

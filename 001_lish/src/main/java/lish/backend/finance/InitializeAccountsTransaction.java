/*
 * Makes sure a tenant has accounts and an AccountConfiguration. It reads the tenant's currency and
 * loads or creates the configuration keyed by the tenant id. It inserts the whole CHART only when
 * no account exists yet, then fills each empty configuration slot with the account of a fixed
 * number. The configuration is inserted if new, updated only if a slot was filled, and read back
 * as the result.
 */
package lish.backend.finance;

import java.util.List;

import lish.model.admin.Settings;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.BankAccount;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Legt den Kontenplan (nach dem Schweizer KMU-Kontenrahmen, gekürzt) und die AccountConfiguration
 * eines Mandanten an. Läuft bei jedem Start: einen Kontenplan gibt es nur, wenn noch kein Konto
 * existiert, und in der Konfiguration werden nur leere Einträge ergänzt.
 */
public record InitializeAccountsTransaction(int tenant) implements Transaction<AccountConfiguration> {
	private static final long serialVersionUID = 1L;

	// Groups have fewer digits than the accounts (accountNumberLength 4)
	private static final Object[][] CHART = {
		{ 1, "Aktiven" },
		{ 10, "Flüssige Mittel" },
		{ 1000, "Kasse" },
		{ 1020, "Bank" },
		{ 11, "Forderungen" },
		{ 1100, "Forderungen aus Lieferungen und Leistungen" },
		{ 1170, "Vorsteuer MWST" },
		{ 12, "Vorräte" },
		{ 1200, "Handelswaren" },
		{ 15, "Mobile Sachanlagen" },
		{ 1510, "Mobiliar und Einrichtungen" },
		{ 2, "Passiven" },
		{ 20, "Kurzfristiges Fremdkapital" },
		{ 2000, "Verbindlichkeiten aus Lieferungen und Leistungen" },
		{ 2200, "Geschuldete MWST" },
		{ 28, "Eigenkapital" },
		{ 2800, "Eigenkapital" },
		{ 2979, "Jahresgewinn oder Jahresverlust" },
		{ 3, "Betrieblicher Ertrag aus Lieferungen und Leistungen" },
		{ 3200, "Handelserlöse" },
		{ 3400, "Dienstleistungserlöse" },
		{ 3600, "Übrige Erlöse" },
		{ 4, "Aufwand für Material, Handelswaren und Dienstleistungen" },
		{ 4200, "Handelswarenaufwand" },
		{ 4400, "Aufwand für bezogene Dienstleistungen" },
		{ 5, "Personalaufwand" },
		{ 5000, "Lohnaufwand" },
		{ 6, "Übriger betrieblicher Aufwand" },
		{ 6000, "Raumaufwand" },
		{ 6500, "Verwaltungsaufwand" },
		{ 6900, "Finanzaufwand" },
		{ 9, "Abschluss" },
		{ 9100, "Eröffnungsbilanz" },
	};

	@Override
	public AccountConfiguration execute() {
		Settings settings = read(Settings.class, tenant);
		// Missing settings or a missing currency fall back to CHF.
		String currency = settings != null && settings.currency != null ? settings.currency : "CHF";

		AccountConfiguration configuration = read(AccountConfiguration.class, tenant);
		boolean isNew = configuration == null;
		if (isNew) {
			configuration = new AccountConfiguration();
			configuration.id = tenant;
		}

		// Any existing account stops the chart from being inserted, so a partly deleted chart is
		// not filled up again.
		if (count(Account.class, By.ALL) == 0) {
			for (Object[] entry : CHART) {
				int number = (Integer) entry[0];
				Account account = new Account();
				account.number = number;
				account.name = (String) entry[1];
				// Groups are told apart by number alone, so the two-digit entries such as 10 must
				// lie below this start and the four-digit ones such as 1000 at or above it.
				account.isGroup = number < configuration.getNonGroupAccountNumberStart();
				account.currency = currency;
				account.essential = isEssential(number);
				Object id = insert(account);
				// The bank gets its bank account, so that its IBAN can be entered in the account editor.
				if (number == 1020) {
					BankAccount bankAccount = new BankAccount();
					// The bank account shares the id of its account.
					bankAccount.id = (Integer) id;
					insert(bankAccount);
				}
			}
		}

		AccountConfiguration c = configuration;
		boolean changed = false;
		// A slot is filled only while it is empty, and changed is set only when the lookup found
		// an account. For example, with account 1170 deleted, vatVorsteuer stays null and its line
		// changes nothing.
		if (c.liquidGroup == null) changed |= (c.liquidGroup = account(10)) != null;
		if (c.debitoren == null) changed |= (c.debitoren = account(1100)) != null;
		if (c.vatVorsteuer == null) changed |= (c.vatVorsteuer = account(1170)) != null;
		if (c.creditoren == null) changed |= (c.creditoren = account(2000)) != null;
		if (c.vatGeschuldet == null) changed |= (c.vatGeschuldet = account(2200)) != null;
		if (c.proprietor == null) changed |= (c.proprietor = account(2800)) != null;
		if (c.profitLoss == null) changed |= (c.profitLoss = account(2979)) != null;
		if (c.revenueArticle == null) changed |= (c.revenueArticle = account(3200)) != null;
		if (c.revenueService == null) changed |= (c.revenueService = account(3400)) != null;
		if (c.revenueUnspecified == null) changed |= (c.revenueUnspecified = account(3600)) != null;
		if (c.expenseArticle == null) changed |= (c.expenseArticle = account(4200)) != null;
		if (c.expenseService == null) changed |= (c.expenseService = account(4400)) != null;
		if (c.opening == null) changed |= (c.opening = account(9100)) != null;

		// A new configuration is inserted even when no slot could be filled.
		if (isNew) {
			insert(configuration);
		} else if (changed) {
			update(configuration);
		}
		return read(AccountConfiguration.class, tenant);
	}

	/**
	 * The accounts the application books on itself may not be deactivated.
	 */
	private static boolean isEssential(int number) {
		// These are exactly the numbers the configuration slots point to, except the group 10.
		return List.of(1100, 1170, 2000, 2200, 2800, 2979, 3200, 3400, 3600, 4200, 4400, 9100).contains(number);
	}

	/**
	 * An account the user has removed or renumbered leaves the entry empty.
	 */
	private Account account(int number) {
		// If several accounts share the number, the first one found is used.
		List<Account> accounts = find(Account.class, By.field(Account.$.number, number));
		return accounts.isEmpty() ? null : accounts.get(0);
	}
}

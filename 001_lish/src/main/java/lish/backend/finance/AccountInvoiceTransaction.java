/*
 * Books a sale invoice or a purchase bill into the ledger. It rereads the document, splits its
 * value without VAT over profit and loss accounts, adds VAT entries either per tax rate or at one
 * fixed rate, and posts each entry as an account transaction. On a first booking it also stores
 * the accounted and paid values on the document. In update mode it compares the new entries with
 * the existing ones that are not cancelled, cancels those no longer produced and posts only the
 * new ones.
 */
package lish.backend.finance;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.frontend.finance.FinancialDocument;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.finance.Account;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * With update false the document is booked for the first time; with true its bookings are
 * recomputed against those already stored.
 */
public record AccountInvoiceTransaction<T extends FinancialDocument<?,?>>(T financialDocument, boolean update) implements Transaction<T> {
	
	public AccountInvoiceTransaction(T financialDocument) {
		this(financialDocument, false);
	}
	
	/**
	 * Runs the checks without the account rule, because in update mode the payment account may
	 * still come from existing transactions.
	 */
	public AccountInvoiceTransaction {
		Objects.requireNonNull(financialDocument);
		precondition(financialDocument, false);
	}

	/**
	 * Only open or paid is allowed. Paid needs an account when validateAccount is set, open must
	 * have nothing paid, and a set account must use the document's currency.
	 */
	private void precondition(FinancialDocument<?,?> invoice, boolean validateAccount) {
		if (invoice.status != Invoice.InvoiceStatus.open && invoice.status != Invoice.InvoiceStatus.paid) {
			throw new IllegalArgumentException("Bei Buchung einer Rechnung darf nur der Status offen oder bezahlt verwendet werden");
		}
		if (validateAccount && invoice.status != Invoice.InvoiceStatus.open && invoice.account == null) {
			throw new IllegalArgumentException("Bei Buchung bezahlter Rechnung muss der Account gesetzt sein");
		}
		if (invoice.status == Invoice.InvoiceStatus.open && invoice.valuePaid != null && invoice.valuePaid.signum() != 0) {
			throw new IllegalArgumentException("Bei Buchung offener Rechnung darf noch nichts bezahlt sein");
		}
		if (invoice.account != null && !StringUtils.equals(invoice.account.currency, invoice.currency)) {
			throw new IllegalArgumentException("Konto " + invoice.account.number + " hat Währung " + invoice.account.currency + " aber die Rechung ist in " + invoice.currency);
		}
	}
	
	@Override
	public T execute() {
		// The stored state is booked, not the caller's object; only the payment account is taken
		// over from the caller, and readExistingAccountTrx may replace it with the account from
		// earlier bookings.
		T financialDocument = read((Class<T>) this.financialDocument.getClass(), this.financialDocument.id);
		financialDocument.account = this.financialDocument.account;
		
		List<AccountTrx> existingAccountTrx = update ? readExistingAccountTrx(financialDocument) : List.of();
		
		List<AccountTrx> accountTrxList = new ArrayList<>();

		precondition(financialDocument, true);

		BigDecimal fixVatPercent = getVatPercent(financialDocument);
		BusinessDocument.DocumentValues documentValues = financialDocument.calcValues();
		// With a fixed rate the VAT is taken out of the total including VAT; otherwise the
		// document's own VAT sum is used.
		BigDecimal vat = fixVatPercent != null ? Calculation.calcIncludedVat(documentValues.valueInclVat(), fixVatPercent) : documentValues.vat();
		BigDecimal exclVat = documentValues.valueInclVat().subtract(vat);


		List<BusinessDocument.ValueByAccountAndVatPercent> valuesByAccount = financialDocument.collectValueByAccount(fixVatPercent);

		BigDecimal sum = valuesByAccount.stream().map(v -> v.value).reduce(BigDecimal.ZERO, BigDecimal::add);
		// Scales the values per account so they add up to the value without VAT. For example, a
		// sum of 200 and exclVat of 180 give a factor of 0.9, so an entry of 50 becomes 45.00. A
		// zero sum keeps the factor at 1 to avoid dividing by zero.
		BigDecimal reductionFactor = sum.signum() != 0 ? exclVat.divide(sum, BusinessDocument.MATH_CONTEXT) : BigDecimal.ONE;

		List<BigDecimal> reducedValues = valuesByAccount.stream().map(v -> v.value.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP)).toList();
		// The result of Calculation.distributeRounding lines up by index with valuesByAccount.
		List<BigDecimal> roundedValues = Calculation.distributeRounding(exclVat, reducedValues);

		for (int i = 0; i<roundedValues.size(); i++) {
			BigDecimal value = roundedValues.get(i);
			if (!EmptyObjects.isEmpty(value)) {
				Account account = valuesByAccount.get(i).account;
				BigDecimal vatPercent = valuesByAccount.get(i).vatPercent;
				AccountTrx accountTrx = accountTrx(account, value, financialDocument);
				accountTrxList.add(accountTransaction(accountTrx, vatPercent, existingAccountTrx));
			}
		}
		
		// VAT
		if (fixVatPercent == null) {
			VatMethod vatMethod = VatMethod.get(financialDocument.date, financialDocument.department);
			// VAT is booked unless the method is none, and for a bill only under effective
			// reporting.
			boolean accountVat = vatMethod.vatMethodType != VatMethod.VatMethodType.none &&
			                     ((vatMethod.vatMethodType == VatMethod.VatMethodType.effectiveReporting) || (financialDocument instanceof Invoice));

			if (accountVat) {
				LinkedHashMap<BigDecimal, BusinessDocument.ValueAndVat> valueAndVatByTaxRate = financialDocument.collectValueAndVatByTaxRate(documentValues.reductionFactor(), fixVatPercent);

				List<BusinessDocument.ValueAndVat> listValueAndVat = valueAndVatByTaxRate.values().stream().toList();
				List<BigDecimal> vatPercents = valueAndVatByTaxRate.keySet().stream().toList();
				// The document's total VAT is spread over the VAT amounts per rate. Index i of the
				// result matches key i of the map, whose insertion order LinkedHashMap keeps.
				List<BigDecimal> listRoundedVats = Calculation.distributeRounding(documentValues.vat(), listValueAndVat.stream().map(v -> v.vat).toList());

				for (int i = 0; i < listRoundedVats.size(); i++) {
					BigDecimal roundedVat = listRoundedVats.get(i);
					BigDecimal vatPercent = vatPercents.get(i);
					if (!EmptyObjects.isEmpty(roundedVat)) {
						AccountTrx vatAccountTrx = vatAccountTrx(roundedVat, financialDocument);
						accountTrxList.add(accountTransaction(vatAccountTrx, vatPercent, existingAccountTrx));
					}
				}
			}
		} else {
			if (!EmptyObjects.isEmpty(vat)) {
				AccountTrx vatAccountTrx = vatAccountTrx(vat, financialDocument);
				accountTrxList.add(accountTransaction(vatAccountTrx, fixVatPercent, existingAccountTrx));
			}
		}
		
		// On a first booking, valueAccounted becomes the sum of posted entries of both types.
		// valuePaid equals it for a paid document and is zero otherwise.
		if (!update) {
			financialDocument.valueAccounted = financialDocument.sumAccountTrx(financialDocument.getAccountTrxType(), financialDocument.getVatAccountTrxType());
			financialDocument.valuePaid = financialDocument.status == Invoice.InvoiceStatus.paid ? financialDocument.valueAccounted : BigDecimal.ZERO;
			update(repository(), financialDocument, false);
		} else {
			// Existing entries with no equal new entry are cancelled, and new entries without an
			// id are posted.
			for (AccountTrx accountTrx : existingAccountTrx) {
				if (accountTrxList.stream().noneMatch(at -> EqualsHelper.equalsById(at, accountTrx))) {
					new AccountStornoTransaction(accountTrx.id, null).execute();
				}
			}
			for (AccountTrx accountTrx : accountTrxList) {
				if (accountTrx.id == null) {
					new AccountTransaction(accountTrx).execute();
				}
			}
		}
		
		// Rereads the document so the result reflects what the repository holds after the
		// bookings.
		return read((Class<T>) financialDocument.getClass(), financialDocument.id);
	}
	
	/**
	 * Sets the VAT percent, then swaps in an equal existing transaction if one exists. When there
	 * are no existing transactions, it posts the entry at once and keeps its id, so the update
	 * branch skips it.
	 */
	private AccountTrx accountTransaction(AccountTrx accountTrx, BigDecimal vatPercent, List<AccountTrx> existingAccountTrx) {
		accountTrx.setVatPercent(vatPercent);
		if (!existingAccountTrx.isEmpty()) {
			AccountTrx accountTrxFinal = accountTrx;
			accountTrx = existingAccountTrx.stream().filter(at -> equals(accountTrxFinal, at)).findFirst().orElse(accountTrxFinal);
		} else {
			accountTrx.id = new AccountTransaction(accountTrx).execute();
		}
		return accountTrx;
	}
	
	/**
	 * Null means VAT is booked per tax rate. Bills get 0 unless under effective reporting;
	 * invoices get 0 under none, the method's rate under net or flat tax rate, or otherwise their
	 * own vatPercent if set.
	 */
	private BigDecimal getVatPercent(FinancialDocument<?,?> financialDocument) {
		VatMethod vatMethod = VatMethod.get(financialDocument.date, financialDocument.department);
		if (financialDocument instanceof Bill) {
			if (vatMethod.vatMethodType != VatMethod.VatMethodType.effectiveReporting) {
				return BigDecimal.ZERO;
			}
		} else if (financialDocument instanceof Invoice invoice) {
			if (vatMethod.vatMethodType == VatMethod.VatMethodType.none) {
				return BigDecimal.ZERO;
			}
			if (vatMethod.vatMethodType == VatMethod.VatMethodType.netTaxRate || vatMethod.vatMethodType == VatMethod.VatMethodType.flatTaxRate) {
				return vatMethod.rate;
			}
			if (invoice.vatPercent != null) {
				return invoice.vatPercent;
			}
		}
		return null;
	}

	/**
	 * Invoices debit the paid account or debitoren and credit the profit and loss account. Bills
	 * debit that account and credit the paid account or creditoren. A debit account equal by id to
	 * the credit account is rejected.
	 */
	private AccountTrx accountTrx(Account profitLossAccount, BigDecimal amount, T invoice) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.type = invoice.getAccountTrxType();
		accountTrx.date = invoice.date;
		boolean isPaid = invoice.status != Invoice.InvoiceStatus.open;
		if (invoice instanceof Invoice) {
			accountTrx.sollAccount = isPaid ? invoice.account : Account.get().debitoren;
			accountTrx.habenAccount = profitLossAccount;
		} else if (invoice instanceof Bill) {
			accountTrx.sollAccount = profitLossAccount;
			accountTrx.habenAccount = isPaid ? invoice.account : Account.get().creditoren;
		}
		if (EqualsHelper.equalsById(accountTrx.sollAccount, accountTrx.habenAccount)) {
			throw new IllegalArgumentException("Soll und Haben Konto sind gleich: " + accountTrx.sollAccount.number);
		}
		accountTrx.amount = amount;
		accountTrx.document = invoice.id;
		return accountTrx;
	}

	/**
	 * Uses the same sides as accountTrx, with the document's VAT account in place of profit and
	 * loss, and is typed invoiceVat or billVat. There is no check for equal accounts here.
	 */
	private AccountTrx vatAccountTrx(BigDecimal amount, T invoice) {
		AccountTrx accountTrx = new AccountTrx();
		accountTrx.date = invoice.date;
		boolean isPaid = invoice.status != Invoice.InvoiceStatus.open;
		if (invoice instanceof Invoice) {
			accountTrx.type = AccountTrx.AccountTrxType.invoiceVat;
			accountTrx.sollAccount = isPaid ? invoice.account : Account.get().debitoren;
			accountTrx.habenAccount = invoice.getAccountVat();
		} else if (invoice instanceof Bill) {
			accountTrx.type = AccountTrx.AccountTrxType.billVat;
			accountTrx.sollAccount = invoice.getAccountVat();
			accountTrx.habenAccount = isPaid ? invoice.account : Account.get().creditoren;
		}
		accountTrx.amount = amount;
		accountTrx.document = invoice.id;
		return accountTrx;
	}

	/**
	 * With storno the status becomes cancelled first. On an SQL repository, one UPDATE writes only
	 * status, valueAccounted and valuePaid, and the given object is returned; other repositories
	 * store the whole document and reread it.
	 */
	static <T extends FinancialDocument<?,?>> T update(Repository repository, T document, boolean storno) {
		if (storno) {
			document.setDocumentStatus(DocumentStatus.cancelled);
		}
		if (repository instanceof SqlRepository) {
			SqlRepository sql = (SqlRepository) repository;
			Serializable status = (Serializable) Keys.getProperty(document.getStatusKey()).getValue(document);
			sql.execute("UPDATE " + sql.name(document.getClass()) + " SET " +
						sql.name(document.getKeys().getStatusKey()) + "= ?, " +
						sql.name(((FinancialDocument<?, ?>) document.getKeys()).valueAccounted) + "= ?, " +
						sql.name(((FinancialDocument<?, ?>) document.getKeys()).valuePaid) + "= ? " +
						"WHERE id = ?", status, document.valueAccounted, document.valuePaid, document.id);
			return document;
		} else {
			repository.update(document);
			return (T) repository.read(document.getClass(), document.id);
		}
	}

	private List<AccountTrx> readExistingAccountTrx(T financialDocument) {
		// Matches transactions of this document whose type is either the account or the VAT
		// transaction type.
		List<AccountTrx> readAccountTrx = repository().find(AccountTrx.class, By.field(AccountTrx.$.document, financialDocument.id).and(By.field(AccountTrx.$.type, financialDocument.getAccountTrxType()).or(By.field(AccountTrx.$.type, financialDocument.getVatAccountTrxType()))));
		List<AccountTrx> existingAccountTrx = new ArrayList<>();
		for (AccountTrx accountTrx : readAccountTrx) {
			// Skips negative amounts and transactions that have an AccountStornoTrx with the same
			// id, so only bookings still in effect are matched.
			if (accountTrx.amount.signum() < 0) {
				// storno wird hier ignoriert
				continue;
			}
			AccountStornoTrx accountStornoTrx = repository().read(AccountStornoTrx.class, accountTrx.id);
			if (accountStornoTrx != null) {
				// storno wird hier ignoriert
				continue;
			}
			existingAccountTrx.add(accountTrx);
			// The account is read from the debit side for invoices and the credit side for bills;
			// when several transactions are kept, the last one wins.
			if (financialDocument.status != Invoice.InvoiceStatus.open) {
				// Dokument wird bezahlt. Konto aus bestehender trx übernehmen
				financialDocument.account = financialDocument instanceof Invoice ? accountTrx.sollAccount : accountTrx.habenAccount;
			}
		}
		return existingAccountTrx;
	}
	
	/**
	 * Amounts compare by value, so 10.0 equals 10.00; the VAT percent is not compared.
	 */
	private boolean equals(AccountTrx trx1, AccountTrx trx2) {
		return trx1.type == trx2.type && trx1.date.equals(trx2.date) &&
				EqualsHelper.equalsById(trx1.sollAccount, trx2.sollAccount) &&
				EqualsHelper.equalsById(trx1.habenAccount, trx2.habenAccount) &&
				trx1.amount.compareTo(trx2.amount) == 0 && trx1.document.equals(trx2.document);
	}

}

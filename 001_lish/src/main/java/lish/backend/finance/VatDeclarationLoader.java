/*
 * Fills a VAT declaration from booked account transactions, as one transaction that works on a
 * clone of the given declaration and returns it. Only the form of reporting Vereinbart fills
 * anything; any other form returns the clone unchanged. Invoice sums per VAT speciality fill the
 * turnover fields, and their total becomes the total consideration. A second query sums invoice
 * bookings per VAT rate into the rows per tax rate. Bill sums per speciality then fill the two
 * input tax fields. Every query covers the reporting period from–till, and gross reporting also
 * counts the VAT bookings.
 */
package lish.backend.finance;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.frontend.finance.FinancialDocument;
import lish.model.admin.Settings;
import lish.model.finance.AccountTrx;
import lish.model.finance.VatSpeciality;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.model.Keys;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;

public record VatDeclarationLoader(VatDeclaration vatDeclaration) implements Transaction<VatDeclaration> {

	@Override
	public VatDeclaration execute() {
		// Cloning keeps the declaration held by this record untouched, so all results are written
		// to the copy that is returned.
		VatDeclaration vatDeclaration = CloneHelper.clone(this.vatDeclaration);

		if (vatDeclaration.generalInformation.formOfReporting == FormOfReporting.Vereinbart) {
			// Turnover Computation

			List<VatDeclarationLoaderData> sumBySpeciality = loadSumBySpeciality(Invoice.class);

			BigDecimal sum = BigDecimal.ZERO;
			for (VatDeclarationLoaderData data : sumBySpeciality) {
				// A null speciality sets no field, but its sum still goes into the total below, so
				// the total covers ordinary sales too.
				if (data.vatSpeciality != null) {
					switch (data.vatSpeciality) {
						case opted -> vatDeclaration.effectiveReportingMethod.opted = data.sum;
						case suppliesToForeignCountries -> vatDeclaration.turnoverComputation.suppliesToForeignCountries = data.sum;
						case suppliesAbroad -> vatDeclaration.turnoverComputation.suppliesAbroad = data.sum;
						case transferNotificationProcedure -> vatDeclaration.turnoverComputation.transferNotificationProcedure = data.sum;
						case exempt -> vatDeclaration.turnoverComputation.suppliesExemptFromTax = data.sum;
						case reductionOfConsideration -> vatDeclaration.turnoverComputation.reductionOfConsideration = data.sum;
						// Any speciality not listed here, including the two input tax
						// specialities, aborts the whole load when it shows up on an invoice.
						default -> throw new IllegalArgumentException("Unexpected value: " + data.vatSpeciality);
					}
				}
				sum = Calculation.add(sum, data.sum);
			}
			vatDeclaration.turnoverComputation.totalConsideration = sum;

			// Effective Reporting Method

			String includeVat = vatDeclaration.effectiveReportingMethod.grossOrNet == GrossOrNet.Brutto ? " OR t." + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.invoiceVat) : "";
			// The result is grouped by the stored rate and sorted with the highest rate first,
			// limited to 100 rows; transactions without a rate are left out.
			String sumByVatPercent = "SELECT t." + $(AccountTrx.$.vatMult10000) + ", SUM(" + $(AccountTrx.$.amount) + ") " + $(VatDeclarationLoaderData.$.sum) +
			           " FROM " + $(AccountTrx.class) + " t WHERE (t." + $(AccountTrx.$.type) + " = " + $(AccountTrx.AccountTrxType.invoice) + includeVat + ")" +
			           " AND t." + $(AccountTrx.$.vatMult10000) + " IS NOT NULL AND t." + $(AccountTrx.$.date) + " BETWEEN ? AND ?" +
			           " GROUP BY t." + $(AccountTrx.$.vatMult10000) + " ORDER BY 1 DESC";
			List<VatDeclarationLoaderData> result = sqlRepository().find(VatDeclarationLoaderData.class, sumByVatPercent, 100, vatDeclaration.generalInformation.reportingPeriodFrom, vatDeclaration.generalInformation.reportingPeriodTill);

			// The rows are rebuilt from scratch, so rows loaded earlier into this declaration do
			// not pile up.
			vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.clear();
			for (VatDeclarationLoaderData data : result) {
				TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
				// The stored integer is shifted two decimal places, e.g. 810 becomes 8.10.
				turnoverTaxRate.taxRate = BigDecimal.valueOf(data.vatMult10000).scaleByPowerOfTen(-2);
				turnoverTaxRate.turnover = data.sum;
				turnoverTaxRate.grossOrNet = vatDeclaration.effectiveReportingMethod.grossOrNet;
				vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.add(turnoverTaxRate);
			}

			// If there is no standard taxrate, add an empty row with the standard taxrate
			BigDecimal defaultVatPercent = Settings.get().defaultVat.getVatPercent(vatDeclaration.generalInformation.reportingPeriodFrom.getYear());
			// compareTo ignores scale, so a row 8.10 matches a default of 8.1 and no second row is
			// added; a missing default rate is put first as a zero row.
			if (vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.stream().noneMatch(s -> s.taxRate.compareTo(defaultVatPercent) == 0)) {
				TurnoverTaxRate turnoverTaxRate = new TurnoverTaxRate();
				turnoverTaxRate.taxRate = defaultVatPercent;
				turnoverTaxRate.turnover = BigDecimal.ZERO;
				turnoverTaxRate.grossOrNet = vatDeclaration.effectiveReportingMethod.grossOrNet;
				vatDeclaration.effectiveReportingMethod.suppliesPerTaxRate.add(0, turnoverTaxRate);
			}

			// Bill sums do not go into the total consideration; each sum replaces the input tax
			// field of its speciality.
			sumBySpeciality = loadSumBySpeciality(Bill.class);

			for (VatDeclarationLoaderData data : sumBySpeciality) {
				if (data.vatSpeciality != null) {
					switch (data.vatSpeciality) {
						case inputTaxMaterialAndServices -> vatDeclaration.effectiveReportingMethod.inputTaxMaterialAndServices = data.sum;
						case inputTaxInvestments -> vatDeclaration.effectiveReportingMethod.inputTaxInvestments = data.sum;
						default -> throw new IllegalArgumentException("Unexpected value: " + data.vatSpeciality);
					}
				}
			}
		}

		return vatDeclaration;
	}


	/**
	 * Builds and runs a query that sums booking amounts per VAT speciality for one document class.
	 * A fresh instance of the class supplies the booking types of its main and VAT transactions.
	 * Bookings are joined to their document by id and must have a VAT rate and a date within the
	 * reporting period. It reads the declaration held by this record, which holds the same
	 * settings as the clone used in execute.
	 */
	private List<VatDeclarationLoaderData> loadSumBySpeciality(Class<? extends FinancialDocument<?, ?>> clazz) {
		String sumBySpeciality = "";
		FinancialDocument<?, ?> instance = CloneHelper.newInstance(clazz);
		AccountTrx.AccountTrxType accountTrxType = instance.getAccountTrxType();
		AccountTrx.AccountTrxType vatAccountTrxType = instance.getVatAccountTrxType();

		boolean brutto = vatDeclaration.effectiveReportingMethod.grossOrNet == GrossOrNet.Brutto;
		String trxTypes;
		if (brutto) {
			// In gross mode the VAT bookings are counted as well, so each sum includes the tax.
			trxTypes = "(t." + $(AccountTrx.$.type) + " = " + $(accountTrxType) + " OR t." + $(AccountTrx.$.type) + " = " + $(vatAccountTrxType) + ")";
		} else {
			trxTypes = "t." + $(AccountTrx.$.type) + " = " + $(accountTrxType);
		}
		sumBySpeciality = "SELECT i." + $(Sale.$.vatSpeciality) + ", SUM(" + $(AccountTrx.$.amount) + ") " + $(VatDeclarationLoaderData.$.sum) +
				          " FROM " + $(AccountTrx.class) + " t, " + $(clazz) + " i WHERE " + trxTypes + " AND t." + $(AccountTrx.$.document) + " = i.id" +
				          " AND t." + $(AccountTrx.$.vatMult10000) + " IS NOT NULL AND t." + $(AccountTrx.$.date) + " BETWEEN ? AND ?" +
						  " GROUP BY i." + $(Sale.$.vatSpeciality);

		return sqlRepository().find(VatDeclarationLoaderData.class, sumBySpeciality, 100, vatDeclaration.generalInformation.reportingPeriodFrom, vatDeclaration.generalInformation.reportingPeriodTill);
	}

	/**
	 * Result row shared by all three queries; columns are matched to fields by name, so each query
	 * fills either vatSpeciality or vatMult10000 together with sum.
	 */
	public static class VatDeclarationLoaderData {
		public static final VatDeclarationLoaderData $ = Keys.of(VatDeclarationLoaderData.class);

		public VatSpeciality vatSpeciality;
		public Integer vatMult10000;
		public BigDecimal sum;
	}

}

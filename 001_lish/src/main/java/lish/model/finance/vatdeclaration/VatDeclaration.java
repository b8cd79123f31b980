/*
 * Groups a declaration's figures into three parts held in final fields. Each part exists from
 * construction and is filled in place rather than replaced.
 */
package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * MwSt-Abrechnung einer Periode, gegliedert wie das Formular der Steuerverwaltung. Wird vom
 * VatDeclarationLoader aus den Buchungen gefüllt und nicht gespeichert.
 */
public class VatDeclaration {
	public static final VatDeclaration $ = Keys.of(VatDeclaration.class);

	public final GeneralInformation generalInformation = new GeneralInformation();

	public final TurnoverComputation turnoverComputation = new TurnoverComputation();

	public final EffectiveReportingMethod effectiveReportingMethod = new EffectiveReportingMethod();

	public static class GeneralInformation {
		/**
		 * The general part requires the form and both period bounds. The amounts in the other
		 * parts may stay null.
		 */
		@NotEmpty
		public FormOfReporting formOfReporting;

		@NotEmpty
		public LocalDate reportingPeriodFrom;

		@NotEmpty
		public LocalDate reportingPeriodTill;
	}

	/**
	 * These amounts follow the sale constants of VatSpeciality, with exempt as
	 * suppliesExemptFromTax. Opted and the two input-tax constants sit under
	 * EffectiveReportingMethod instead.
	 */
	public static class TurnoverComputation {
		@Decimal(2)
		public BigDecimal totalConsideration;

		@Decimal(2)
		public BigDecimal suppliesToForeignCountries;

		@Decimal(2)
		public BigDecimal suppliesAbroad;

		@Decimal(2)
		public BigDecimal transferNotificationProcedure;

		@Decimal(2)
		public BigDecimal suppliesExemptFromTax;

		@Decimal(2)
		public BigDecimal reductionOfConsideration;
	}

	public static class EffectiveReportingMethod {
		@NotEmpty
		public GrossOrNet grossOrNet;

		@Decimal(2)
		public BigDecimal opted;

		/**
		 * Final and created empty: callers add one TurnoverTaxRate per rate rather than assigning
		 * the list.
		 */
		public final List<TurnoverTaxRate> suppliesPerTaxRate = new ArrayList<>();

		@Decimal(2)
		public BigDecimal inputTaxMaterialAndServices;

		@Decimal(2)
		public BigDecimal inputTaxInvestments;
	}
}

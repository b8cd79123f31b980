package lish.model.finance;

import java.util.List;

/**
 * Turnover and input tax that the VAT declaration reports apart from the turnover per tax rate.
 */
public enum VatSpeciality {
	// sale
	opted,
	suppliesToForeignCountries,
	suppliesAbroad,
	transferNotificationProcedure,
	exempt,
	reductionOfConsideration,

	// purchase
	inputTaxMaterialAndServices,
	inputTaxInvestments;

	/**
	 * Each constant belongs to SALE or PURCHASE; a new constant must be added to one of them.
	 */
	public static final List<VatSpeciality> SALE = List.of(opted, suppliesToForeignCountries, suppliesAbroad, transferNotificationProcedure, exempt, reductionOfConsideration);

	public static final List<VatSpeciality> PURCHASE = List.of(inputTaxMaterialAndServices, inputTaxInvestments);

	/**
	 * Exports, supplies abroad, the notification procedure and exempt supplies bear no VAT.
	 */
	public boolean vatZero() {
		// opted and reductionOfConsideration still bear VAT, as do the input taxes.
		return this == suppliesToForeignCountries || this == suppliesAbroad || this == transferNotificationProcedure || this == exempt;
	}
}

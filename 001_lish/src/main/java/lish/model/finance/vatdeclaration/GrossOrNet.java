package lish.model.finance.vatdeclaration;

/**
 * Whether turnover is reported with (Brutto) or without (Netto) the VAT.
 */
public enum GrossOrNet {
	/**
	 * Brutto turnover includes the VAT, Netto does not.
	 */
	Netto, Brutto;
}

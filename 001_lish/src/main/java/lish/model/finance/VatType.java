package lish.model.finance;

/**
 * Whether prices are given with or without VAT.
 */
public enum VatType {
	/**
	 * included: the VAT is part of the price; excluded: it is added on top.
	 */
	included, excluded;
}

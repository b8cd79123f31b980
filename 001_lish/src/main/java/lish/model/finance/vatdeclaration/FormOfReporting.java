package lish.model.finance.vatdeclaration;

/**
 * Abrechnungsart: nach vereinbarten oder nach vereinnahmten Entgelten.
 */
public enum FormOfReporting {
	/**
	 * Vereinbart counts consideration as agreed, Vereinnahmt only once it is received.
	 */
	Vereinbart, Vereinnahmt;
}

package lish.model.finance.vatdeclaration;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * Turnover at one tax rate in a VAT declaration.
 */
public class TurnoverTaxRate {
	public static final TurnoverTaxRate $ = Keys.of(TurnoverTaxRate.class);

	/**
	 * Percent with two places, e.g. 8.10; the grossOrNet field tells whether turnover includes the
	 * tax.
	 */
	@Decimal(2)
	public BigDecimal taxRate;

	@Decimal(2)
	public BigDecimal turnover;

	public GrossOrNet grossOrNet;
}

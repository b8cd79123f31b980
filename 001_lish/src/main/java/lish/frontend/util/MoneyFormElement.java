package lish.frontend.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.model.properties.Property;

/**
 * Amount of money, always shown with at least two decimals (12.5 shows as 12.50).
 */
public class MoneyFormElement extends BigDecimalFormElement {

	public MoneyFormElement(BigDecimal key, boolean editable) {
		super(key, editable);
	}

	@Override
	protected NumberFormat createFormat(Property property) {
		NumberFormat format = super.createFormat(property);
		// Keeps more decimals where the property allows them, so 1.125 is not cut to two.
		format.setMaximumFractionDigits(Math.max(2, format.getMaximumFractionDigits()));
		format.setMinimumFractionDigits(2);
		return format;
	}

	/**
	 * The same format for values outside of a form (tables, read-only texts): at least two
	 * decimals, more only where the value has them.
	 */
	public static String format(BigDecimal value) {
		if (value == null) {
			return null;
		}
		// stripTrailingZeros can give a negative scale: 1200 becomes 1.2E+3 with scale -3, and the
		// lower bound of 2 yields 1200.00. 12.5 gives 12.50, 1.125 stays 1.125.
		int scale = Math.max(2, value.stripTrailingZeros().scale());
		// The scale never drops below the value's significant digits, so UNNECESSARY never has to
		// round or throw. toPlainString avoids exponent notation.
		return value.setScale(scale, RoundingMode.UNNECESSARY).toPlainString();
	}

}

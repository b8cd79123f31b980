package lish.model.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Number formats of printed texts, independent of the locale.
 */
public class LisheaneConstants {

	private LisheaneConstants() {
		//
	}

	/**
	 * Two decimals, e.g. 12.3 gives "12.30".
	 */
	public static String moneyFormat(BigDecimal value) {
		// Rounds half up, e.g. 2.345 gives "2.35". The value must not be null.
		return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	/**
	 * At least one decimal and no trailing zeros beyond it, e.g. 8.10 gives "8.1" and 8 gives "8.0".
	 */
	public static String vatFormat(BigDecimal percent) {
		BigDecimal value = percent.stripTrailingZeros();
		// stripTrailingZeros turns 10 into 1E+1 with scale -1; setScale(1) then gives "10.0"
		// rather than "1E+1".
		if (value.scale() < 1) {
			value = value.setScale(1);
		}
		return value.toPlainString();
	}
}

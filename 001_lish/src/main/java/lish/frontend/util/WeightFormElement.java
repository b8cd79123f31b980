/*
 * Edits a weight held as whole grams through text. parse turns input such as "1.5 kg", "500 g" or
 * "500" into grams, and render turns grams back into text, switching to kg from 1000 g. Input that
 * gives no whole int number of grams becomes an invalid value carrying the typed text.
 */
package lish.frontend.util;

import java.math.BigDecimal;
import java.util.Random;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Weight stored in grams. From 1000 g on it is shown in kg (1500 as "1.5 kg"); an input may be
 * given in kg or g, a plain number counts as grams.
 */
public class WeightFormElement extends FormatFormElement<Integer> {

	private static final int MAX_LENGTH = 20;

	public WeightFormElement(Integer key, boolean editable) {
		super(Keys.getProperty(key), editable);
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return "0123456789. kgKG";
	}

	@Override
	protected int getAllowedSize(Property property) {
		return MAX_LENGTH;
	}

	@Override
	protected Integer parse(String text) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		// Lower-casing lets "KG" and "G", which the allowed characters admit, match the suffix
		// checks.
		String weight = text.trim().toLowerCase();
		try {
			// The kg case must be tested first, because "kg" also ends with "g". "1.5 kg" moves to
			// 1500, while "1.2345 kg" would be 1234.5 g and fails intValueExact.
			if (weight.endsWith("kg")) {
				return new BigDecimal(weight.substring(0, weight.length() - 2).trim()).movePointRight(3).intValueExact();
			} else if (weight.endsWith("g")) {
				return Integer.parseInt(weight.substring(0, weight.length() - 1).trim());
			} else {
				return Integer.parseInt(weight);
			}
		} catch (NumberFormatException | ArithmeticException x) {
			// Catches malformed numbers as well as fractional or overflowing gram values.
			return InvalidValues.createInvalidInteger(text);
		}
	}

	@Override
	public void mock() {
		setValue(new Random().nextInt(5000));
	}

	@Override
	protected String render(Integer grams) {
		if (grams == null) {
			return null;
		} else if (Math.abs(grams) >= 1000) {
			// 1500 becomes 1.500, stripped to "1.5 kg"; 2000 gives "2 kg".
			return BigDecimal.valueOf(grams, 3).stripTrailingZeros().toPlainString() + " kg";
		} else {
			return grams + " g";
		}
	}

}

/*
 * Lets length, width and height be typed and shown as one text while the model keeps whole
 * millimetres. parse strips an optional trailing unit name, splits at x and scales each number by
 * the unit's scale into an integer; render scales back, trims zeros down to the unit's minimum
 * digits and appends the unit name. Both read the unit from the settings on every call, so
 * changing it changes input and display together.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.Random;

import lish.model.admin.Settings;
import lish.model.admin.Settings.DimensionUnit;
import lish.model.article.ArticleDimensions;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Length x width x height in one field, shown and entered in the unit of Settings.dimensionUnit
 * and stored in millimetres ("30 x 20 x 10.5 cm" is stored as 300, 200, 105).
 */
public class ArticleDimensionsFormElement extends FormatFormElement<ArticleDimensions> {
	private static final String SEPARATOR = " x ";

	public ArticleDimensionsFormElement(ArticleDimensions key, boolean editable) {
		super(Keys.getProperty(key), editable);
	}

	private static DimensionUnit unit() {
		return Settings.get().dimensionUnit;
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return "0123456789. xXcm";
	}

	@Override
	protected int getAllowedSize(Property property) {
		return 40;
	}

	@Override
	protected ArticleDimensions parse(String text) {
		if (StringUtils.isBlank(text)) {
			return null;
		}
		// Lowercasing lets an upper-case X separate too and lets the unit be compared with its
		// enum name.
		String s = text.trim().toLowerCase();
		// the unit may be typed after the numbers, it is always the one of the settings
		if (s.endsWith(unit().name())) {
			s = s.substring(0, s.length() - unit().name().length());
		}
		// Parts beyond the third are ignored; missing or blank ones give null.
		String[] parts = s.split("x", -1);
		ArticleDimensions dimensions = new ArticleDimensions();
		dimensions.length = parseLength(parts, 0);
		dimensions.width = parseLength(parts, 1);
		dimensions.height = parseLength(parts, 2);
		return dimensions;
	}

	private static Integer parseLength(String[] parts, int index) {
		if (index >= parts.length || StringUtils.isBlank(parts[index])) {
			return null;
		}
		String part = parts[index].trim();
		try {
			// Moving the point by the unit's scale gives millimetres, e.g. 10.5 at scale 1 is 105;
			// 10.55 would be 105.5, so intValueExact throws and the text is kept as an invalid
			// value shown back as typed.
			return new BigDecimal(part).movePointRight(unit().getScale()).intValueExact();
		} catch (NumberFormatException | ArithmeticException x) {
			return InvalidValues.createInvalidInteger(part);
		}
	}

	@Override
	public void mock() {
		Random random = new Random();
		ArticleDimensions dimensions = new ArticleDimensions();
		// Random lengths below 1000 millimetres as test data.
		dimensions.length = random.nextInt(1000);
		dimensions.width = random.nextInt(1000);
		dimensions.height = random.nextInt(1000);
		setValue(dimensions);
	}

	@Override
	protected String render(ArticleDimensions dimensions) {
		// Nothing is shown only when all three are null; a single missing length renders as an
		// empty slot between separators.
		if (dimensions == null || dimensions.length == null && dimensions.width == null && dimensions.height == null) {
			return null;
		}
		return render(dimensions.length) + SEPARATOR + render(dimensions.width) + SEPARATOR + render(dimensions.height) + " " + unit().name();
	}

	private static String render(Integer millimetres) {
		if (millimetres == null) {
			return "";
		} else if (InvalidValues.isInvalid(millimetres)) {
			return InvalidValues.getInvalidValue(millimetres);
		}
		// stripTrailingZeros may give a negative scale, e.g. 300 at scale 1 becomes 3E+1; with a
		// minimum of 0 digits setScale brings it back to 30 and toPlainString prints no exponent.
		BigDecimal value = BigDecimal.valueOf(millimetres, unit().getScale()).stripTrailingZeros();
		if (value.scale() < unit().getMinDigits()) {
			value = value.setScale(unit().getMinDigits());
		}
		return value.toPlainString();
	}

}

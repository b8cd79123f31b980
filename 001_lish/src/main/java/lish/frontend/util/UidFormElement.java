/*
 * Edits a company number as text. parse turns typed text into the stored form without separators,
 * and render shows a stored Swiss number with its separators again.
 */
package lish.frontend.util;

import java.util.Random;

import org.minimalj.frontend.form.element.FormatFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.StringUtils;

/**
 * Company identification number (UID). It is stored without separators (CHE123456789) and a
 * Swiss number is shown as CHE-123.456.789.
 */
public class UidFormElement extends FormatFormElement<String> {

	public UidFormElement(String key) {
		super(Keys.getProperty(key), true);
	}

	@Override
	protected String getAllowedCharacters(Property property) {
		return null;
	}

	@Override
	protected int getAllowedSize(Property property) {
		// room for the three separators of the Swiss form
		return AnnotationUtil.getSize(property) + 3;
	}

	@Override
	protected String parse(String text) {
		if (StringUtils.isEmpty(text)) {
			return null;
		}
		// Spaces, dots and hyphens are removed and letters upper-cased, so "che-123.456.789"
		// becomes "CHE123456789".
		String uid = text.replaceAll("[\\s.\\-]", "").toUpperCase();
		// A value that is still longer than the property's size becomes an invalid value that
		// keeps the text as typed.
		if (uid.length() > AnnotationUtil.getSize(getProperty())) {
			return InvalidValues.createInvalidString(text);
		}
		return uid;
	}

	@Override
	public void mock() {
		setValue(String.format("CHE%09d", new Random().nextInt(1_000_000_000)));
	}

	@Override
	protected String render(String uid) {
		// Only the exact stored Swiss form is split: "CHE123456789" gives "CHE-123.456.789", and
		// anything else is shown unchanged.
		if (uid != null && uid.matches("CHE\\d{9}")) {
			return "CHE-" + uid.substring(3, 6) + "." + uid.substring(6, 9) + "." + uid.substring(9);
		}
		return uid;
	}

}

package lish.frontend.util;

import java.util.List;
import java.util.Locale;

import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * Chooses a country by its two letter ISO code.
 */
public class CountryFormElement extends ComboBoxFormElement<String> {

	public CountryFormElement(String key) {
		// All two-letter codes Java knows, without an empty entry.
		super(key, List.of(Locale.getISOCountries()), NO_NULL_STRING);
	}

}

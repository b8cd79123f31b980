package lish.frontend.util;

import java.util.ArrayList;

import lish.model.admin.Settings;

import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * Chooses one of the currencies active in the settings.
 */
public class CurrencyFormElement extends ComboBoxFormElement<String> {

	public CurrencyFormElement(String key) {
		// Read when the element is built, so currencies activated later show only in forms created
		// afterwards.
		super(key, new ArrayList<>(Settings.get().getActiveCurrencies()));
	}

}

package lish.frontend.address;

import lish.model.address.Address;

import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.StringUtils;

/**
 * Shows an address kept as line (see Address.toLine) in its postal form, read-only.
 */
public class AddressReadOnlyFormElement extends TextFormElement {

	/**
	 * Rows of the text field.
	 */
	private static final int LINES = 4;

	public AddressReadOnlyFormElement(String key) {
		super(Keys.getProperty(key), LINES);
	}

	@Override
	public void setValue(Object addressLine) {
		String line = (String) addressLine;
		// The stored line is parsed back into an address to show it in its postal form. An empty
		// line shows nothing.
		textField.setValue(!StringUtils.isEmpty(line) ? Address.of(line).render().toString() : null);
	}

}

package lish.frontend.util;

import org.minimalj.frontend.form.element.TextFormElement;

/**
 * Read-only text that shows a fixed replacement instead of the value when one is given (for
 * example an empty text on the group line of a bundle), and may carry its own caption.
 */
public class ReplacingTextFormElement extends TextFormElement {

	private final String replacement;
	private final String caption;

	public ReplacingTextFormElement(Object key, String replacement) {
		this(key, replacement, null);
	}

	public ReplacingTextFormElement(Object key, String replacement, String caption) {
		super(key);
		this.replacement = replacement;
		this.caption = caption;
	}

	@Override
	public void setValue(Object object) {
		// Any non-null replacement wins, also an empty string, which hides the value completely.
		if (replacement != null) {
			textField.setValue(replacement);
		} else {
			super.setValue(object);
		}
	}

	@Override
	public String getCaption() {
		// Without an own caption the default caption of the element is used.
		return caption != null ? caption : super.getCaption();
	}

}

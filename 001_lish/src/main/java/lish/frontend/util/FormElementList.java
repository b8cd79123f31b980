package lish.frontend.util;

import java.util.ArrayList;

/**
 * Collects the keys or form elements of one form line. Form.line merges neighbouring identical
 * keys into one element, so adding a key n times lets it span n columns.
 */
public class FormElementList extends ArrayList<Object> {
	private static final long serialVersionUID = 1L;

	/**
	 * A span of zero or less adds nothing.
	 */
	public FormElementList add(Object key, int span) {
		// an optional element that is absent (null) takes no column
		for (int i = 0; key != null && i < span; i++) {
			// Resolves to ArrayList.add, not the varargs overload, because fixed arity is chosen
			// first.
			add(key);
		}
		return this;
	}

	public FormElementList add(Object... keys) {
		for (Object key : keys) {
			// Each key is added once and takes one column.
			add(key);
		}
		return this;
	}

}

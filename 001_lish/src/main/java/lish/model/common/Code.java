package lish.model.common;

import java.util.List;

import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;

/**
 * Named code of the tenant (e.g. Discount, Tariff, Department). Codes are cached by Minimal-J and
 * only deactivated, never deleted.
 */
public abstract class Code extends Dbo implements org.minimalj.model.Code, Rendering {

	@Size(255)
	@NotEmpty
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}

	/**
	 * For code classes that hold one row per tenant (Settings, AccountConfiguration): the cached
	 * row, or null if there is none yet.
	 */
	public static <T extends org.minimalj.model.Code> T getInstance(Class<T> clazz) {
		// Only the first cached row counts; an empty cache gives null instead of an exception.
		List<T> codes = Codes.get(clazz);
		return codes.isEmpty() ? null : codes.get(0);
	}
}

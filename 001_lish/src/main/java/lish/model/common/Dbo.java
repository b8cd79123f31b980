package lish.model.common;

import org.minimalj.model.Column;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Business object that is deactivated instead of deleted, so references to it stay valid.
 */
public abstract class Dbo extends DboBase {

	@NotEmpty
	@Width(value = 50, maxWidth = 50)
	public Boolean active = Boolean.TRUE;

	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	/**
	 * Called on the key object ($), where active is the key of the field.
	 */
	public Criteria active() {
		// Works only on $: on a plain object, active holds a value rather than a key.
		return By.field(active, Boolean.TRUE);
	}

	/**
	 * Marks active rows with a check mark.
	 */
	public static class ActiveColumn<T> extends Column<T, Boolean> {

		public ActiveColumn(Boolean key) {
			super(key);
		}

		@Override
		public CharSequence render(T object, Boolean value) {
			// False and null render empty, so only active rows carry a mark.
			return Boolean.TRUE.equals(value) ? "\u2713" : null;
		}
	}
}

package lish.model.common;

import java.time.LocalDateTime;

import lish.model.admin.User;

import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.TechnicalField.TechnicalFieldType;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * Base of the stored business objects. The repository fills the technical fields on every write;
 * SaveDboTransaction compares lastUpdate to detect a change made by someone else in between.
 */
public abstract class DboBase {

	@TechnicalField(TechnicalFieldType.CREATE_DATE)
	public LocalDateTime createDate;

	@TechnicalField(TechnicalFieldType.EDIT_DATE)
	public LocalDateTime lastUpdate;

	/**
	 * Filled by the repository on each write, never by an editor.
	 */
	@TechnicalField(TechnicalFieldType.EDIT_USER)
	public UserRef lastChangeUser;

	/**
	 * Called on the key object ($). Restricts the rows the current user may see; subclasses narrow
	 * it, e.g. to the user's departments.
	 */
	public Criteria visible() {
		// By default every row is visible; the base class imposes no filter.
		return By.ALL;
	}

	/**
	 * Only id and login are loaded; the row renders as its login.
	 */
	public static class UserRef implements View<User>, Rendering {
		public Integer id;

		public String login;

		@Override
		public CharSequence render() {
			return login;
		}
	}
}

package lish.model.admin;

import lish.model.common.Code;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Branch of the tenant. Documents belong to a department and users see the documents of their
 * departments.
 */
public class Department extends Code {
	public static final Department $ = Keys.of(Department.class);

	public Integer id;

	/**
	 * Defaults to false, so a new department is not the main one unless set.
	 */
	@NotEmpty
	public Boolean main = false;
}

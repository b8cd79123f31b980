package lish.backend.common;

import lish.LisheaneAuthentication;
import lish.model.admin.Department;
import lish.model.admin.User;

import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * The desktop program asks for no login: its one user has no password, every role and every
 * department.
 */
public class CreateAnonymousUserTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@Override
	public Void execute() {
		User user = new User();
		// the login under which the start editor logs in
		user.login = "User";
		user.roles = LisheaneAuthentication.ALL_USER_ROLES;
		// The departments that exist when this runs; a department added later is not in this
		// user's list.
		user.departments = Codes.get(Department.class);
		user.passwordChanged = true;
		repository().insert(user);
		return null;
	}
}

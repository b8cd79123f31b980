/*
 * Authenticates against the User entities stored in the repository, found by their login field,
 * and after a successful login makes any user whose passwordChanged flag is not true choose a new
 * password. Static helpers read the user and the departments of the current subject. The password
 * editor collects two fields into a NewPassword, whose validation must pass before saving runs
 * ChangePasswordTransaction. That transaction writes the password and the flag to the stored user
 * and sets the flag on the session's user as well.
 */
package lish;

import java.util.Arrays;
import java.util.List;

import lish.model.admin.Department;
import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.PasswordFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.security.UserPasswordAuthentication;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserPassword;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;

/**
 * Logs in the User entities of the repository by login and password.
 */
public class LisheaneAuthentication extends UserPasswordAuthentication {
	private static final long serialVersionUID = 1L;

	// Every role the navigation and the pages ask for
	public static final List<UserRole> ALL_USER_ROLES = List.of(new UserRole("admin"), new UserRole("sale"), new UserRole("stock"),
			new UserRole("purchase"), new UserRole("hr"), new UserRole("accounting"));

	public static User getUser() {
		Subject subject = Subject.getCurrent();
		// Returns null when there is no current subject.
		return subject != null ? (User) subject.getUser() : null;
	}

	public static List<Department> getDepartments() {
		// Expects a logged-in user, since it reads the list straight from getUser().
		return getUser().departments;
	}

	@Override
	protected UserData retrieveUser(String login) {
		// A remembered login is read outside of any transaction, the repository only within one
		List<User> users = Backend.execute((Transaction<List<User>>) () -> Backend.getInstance().getRepository().find(User.class, By.field(User.$.login, login)), true);
		// Only the first user found for the login is used; the result is null when no user has
		// this login.
		return users.isEmpty() ? null : users.get(0);
	}

	@Override
	protected void loginSubject(Subject subject, UserPassword userPassword) {
		// The subject is logged in first, so the password editor below already runs for the
		// signed-in user and ChangePasswordTransaction can reach it through getUser().
		super.loginSubject(subject, userPassword);
		// A user whose password was set by someone else has to choose an own one first
		if (!Boolean.TRUE.equals(((User) subject.getUser()).passwordChanged)) {
			new ChangePasswordEditor().run();
		}
	}

	/**
	 * @return the action that logs in to a demonstration tenant, <code>null</code> as there is
	 *         none here
	 */
	public Action getDemoLoginAction() {
		return null;
	}

	public static class NewPassword implements Validation {
		public static final NewPassword $ = Keys.of(NewPassword.class);

		@Size(32)
		public char[] password;

		@Size(32)
		public char[] passwordRepeat;

		@Override
		public List<ValidationMessage> validate() {
			// An empty or missing password is reported on the first field before the two are
			// compared.
			if (password == null || password.length == 0) {
				return Validation.message($.password, "Bitte ein Passwort eingeben");
			} else if (!Arrays.equals(password, passwordRepeat)) {
				// Arrays.equals compares the characters, so "abc" against "abd", or against a
				// missing repeat, ends up here.
				return Validation.message($.passwordRepeat, "Die Passwörter stimmen nicht überein");
			}
			return Validation.EMPTY_MESSAGE_LIST;
		}
	}

	private static class ChangePasswordEditor extends Editor.SimpleEditor<NewPassword> {

		public ChangePasswordEditor() {
			super("Passwort ändern");
		}

		@Override
		protected NewPassword createObject() {
			return new NewPassword();
		}

		@Override
		protected Form<NewPassword> createForm() {
			Form<NewPassword> form = new Form<>();
			form.line(new PasswordFormElement(NewPassword.$.password));
			form.line(new PasswordFormElement(NewPassword.$.passwordRepeat));
			return form;
		}

		@Override
		protected NewPassword save(NewPassword newPassword) {
			Backend.execute(new ChangePasswordTransaction(newPassword.password));
			return newPassword;
		}
	}

	private record ChangePasswordTransaction(char[] password) implements Transaction<Void> {

		@Override
		public Void execute() {
			// The stored user is read fresh by the session user's id, so the update writes current
			// data rather than the object held by the subject.
			User user = read(User.class, getUser().id);
			user.password.setPassword(password);
			user.passwordChanged = true;
			update(user);
			// The session's own user object gets the flag too, so later checks in this session see
			// the change without reading the user again.
			getUser().passwordChanged = true;
			return null;
		}
	}
}

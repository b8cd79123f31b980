package lish.frontend.common;

import java.security.SecureRandom;
import java.util.List;

import lish.frontend.util.MailUtil;
import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Sends a user who forgot the password a new one by e-mail (the login is the e-mail address).
 * The new password counts as set by someone else, so the user has to choose an own one at the
 * next login.
 */
public class ForgotPasswordAction extends Editor.SimpleEditor<ForgotPasswordAction.ForgotPassword> {

	/**
	 * The form model; $ gives the property keys that the form lines refer to.
	 */
	public static class ForgotPassword {
		public static final ForgotPassword $ = Keys.of(ForgotPassword.class);

		@Size(255)
		@NotEmpty
		public String login;
	}

	public ForgotPasswordAction() {
		super("Passwort vergessen");
	}

	@Override
	protected ForgotPassword createObject() {
		return new ForgotPassword();
	}

	@Override
	protected Form<ForgotPassword> createForm() {
		Form<ForgotPassword> form = new Form<>();
		form.line(ForgotPassword.$.login);
		return form;
	}

	@Override
	protected ForgotPassword save(ForgotPassword forgotPassword) {
		Backend.execute(new ResetPasswordTransaction(forgotPassword.login));
		return forgotPassword;
	}

	@Override
	protected void finished(ForgotPassword result) {
		// The same answer whether the login exists or not, so the dialog reveals no logins.
		Frontend.showMessage("Falls ein Benutzer mit diesem Login existiert, wurde ihm ein neues Passwort per E-Mail gesendet.");
	}

	private record ResetPasswordTransaction(String login) implements Transaction<Void> {

		/**
		 * I, O, l, 0 and 1 are left out, so the mailed password has no characters that look alike.
		 */
		private static final String CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";

		@Override
		public Void execute() {
			List<User> users = find(User.class, By.field(User.$.login, login));
			// Only a login that matches exactly one user gets a new password. No match or several
			// matches change nothing and send no mail, and the dialog answers the same either way.
			if (users.size() == 1) {
				User user = users.get(0);
				char[] password = createPassword();
				user.password.setPassword(password);
				// This makes the next login ask for a password of the user's own choosing.
				user.passwordChanged = false;
				update(user);
				MailUtil.instance.sendInitialPassword(user.login, user.login, password);
			}
			return null;
		}

		private static char[] createPassword() {
			SecureRandom random = new SecureRandom();
			// Ten characters from these 57 give 57^10, about 3.6e17, possible passwords.
			char[] password = new char[10];
			for (int i = 0; i < password.length; i++) {
				password[i] = CHARACTERS.charAt(random.nextInt(CHARACTERS.length()));
			}
			return password;
		}
	}

}

package lish.model.admin;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.security.model.Password;
import org.minimalj.security.model.UserData;
import org.minimalj.security.model.UserRole;

/**
 * The user that logs in. Mirrors Minimal-J's User, with login as name and the departments whose
 * documents the user sees.
 */
public class User implements UserData, Rendering {
	public static final User $ = Keys.of(User.class);

	public Integer id;

	/**
	 * The login serves as the name for UserData and as the rendering of the user.
	 */
	@Size(255)
	@NotEmpty
	public String login;

	/**
	 * Final, so every user has a password object.
	 */
	public final Password password = new Password();

	public List<UserRole> roles = new ArrayList<>();

	public List<Department> departments = new ArrayList<>();

	/**
	 * False until the user has set an own password; until then a change is demanded at login.
	 */
	@NotEmpty
	public Boolean passwordChanged = false;

	/**
	 * Set by the authentication for the session, not stored with the user.
	 */
	public transient Integer tenant;

	/**
	 * Asks once per session for the own postal address while it is incomplete.
	 */
	public transient boolean askForPostalAddress = true;

	@Override
	public Object getId() {
		return id;
	}

	@Override
	public String getName() {
		return login;
	}

	@Override
	public Password getPassword() {
		return password;
	}

	@Override
	public List<UserRole> getRoles() {
		// Returns the list itself, so a change by the caller changes the roles of this user.
		return roles;
	}

	@Override
	public CharSequence render() {
		return login;
	}

	/**
	 * A page the user keeps in the list of favorites.
	 */
	public static class Favorite implements Code {
		public static final Favorite $ = Keys.of(Favorite.class);

		public Integer id;

		@Size(255)
		@NotEmpty
		public String route;

		@Size(255)
		@NotEmpty
		public String title;
	}
}

package lish.plugin;

import lish.LisheaneAuthentication;

import org.minimalj.security.Authentication;

/**
 * Hands in the login against the users of the own repository.
 */
public class DefaultAuthenticationPlugin implements LisheaneAuthenticationPlugin {

	@Override
	public Authentication createAuthentication() {
		// Each call creates a new authentication object. None is shared.
		return new LisheaneAuthentication();
	}

	@Override
	public int getPriority() {
		// The lowest priority that counts, so every other authentication plugin wins over it
		return 1;
	}
}

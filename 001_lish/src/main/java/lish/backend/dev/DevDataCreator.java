package lish.backend.dev;

/**
 * Anker der Ressourcen für den Entwicklungsmodus (z.B. logo_mj.png), die über den ClassLoader
 * dieser Klasse geladen werden.
 */
public final class DevDataCreator {

	/**
	 * This class is never instantiated; only the class itself is used to load the resources.
	 */
	private DevDataCreator() {
	}
}

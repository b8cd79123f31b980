package lish.plugin;

import java.util.List;
import java.util.Optional;

import org.minimalj.frontend.action.Action;
import org.minimalj.security.Authentication;

public interface LisheaneAuthenticationPlugin extends LisheanePlugin {

	Authentication createAuthentication();

	/**
	 * Priority how this plugin is prioritized in selection. Higher priorities
	 * are more important
	 * 
	 * @return the priority of the plugin where a return value of 0 indicates no
	 *         priority.
	 */
	int getPriority();

	/**
	 * Create an action to create a new tenant.
	 */
	default Action createTenantCreator() {
		return null;
	}

	static Optional<Authentication> getAuthentication(List<LisheanePlugin> plugins) {
		// Only priorities above zero can win, so a plugin returning 0 is never selected; on equal
		// priority the first plugin in list order wins.
		int maxPriority = 0;
		Authentication authentication = null;
		for (LisheanePlugin plugin : plugins) {
			if (plugin instanceof LisheaneAuthenticationPlugin) {
				LisheaneAuthenticationPlugin lisheaneAuthenticationPlugin = (LisheaneAuthenticationPlugin) plugin;
				if (lisheaneAuthenticationPlugin.getPriority() > maxPriority) {
					Authentication pluginAuthentication = lisheaneAuthenticationPlugin.createAuthentication();
					// A plugin that returns null leaves the previous choice and its priority in
					// place, so a lower-priority plugin later in the list can still win.
					if (pluginAuthentication != null) {
						authentication = pluginAuthentication;
						maxPriority = lisheaneAuthenticationPlugin.getPriority();
					}
				}
			}
		}
		return authentication != null ? Optional.of(authentication) : Optional.empty();
	}

	/**
	 * The first plugin in list order with a non-null creator wins; priority is not considered
	 * here.
	 */
	static Optional<Action> getTenantCreator(List<LisheanePlugin> plugins) {
		for (LisheanePlugin plugin : plugins) {
			if (plugin instanceof LisheaneAuthenticationPlugin) {
				LisheaneAuthenticationPlugin lisheaneAuthenticationPlugin = (LisheaneAuthenticationPlugin) plugin;
				Action action = lisheaneAuthenticationPlugin.createTenantCreator();
				if (action != null) {
					return Optional.of(action);
				}
			}
		}
		return Optional.empty();
	}

}

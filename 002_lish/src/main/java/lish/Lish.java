/*
 * Sets up a Swing desktop application. main loads logging settings from the classpath and starts
 * Swing with a Lish instance. Its initFrontend runs the superclass setup, then an expiry check
 * that can end the process, then the start editor. Login is switched off: authentication is
 * reported as not available, no authentication object or RPC handler is created, and createTheUser
 * runs an anonymous-user transaction. Favorites are handled by LishFavoritesManager. The custom
 * menu bar puts plain navigation actions into the first menu and gives each action group its own
 * top-level menu.
 */
package lish;

import java.awt.Dimension;
import java.io.InputStream;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JOptionPane;

import lish.backend.common.CreateAnonymousUserTransaction;
import lish.frontend.InboxPage;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.finance.BalanceDash;
import lish.frontend.swing.SwingLiquidityInOutPage;
import lish.frontend.swing.SwingLiquiditySaldoPage;

import org.minimalj.application.Application;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.Swing;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.SwingMenuBar;
import org.minimalj.frontend.impl.swing.SwingToolBar;
import org.minimalj.frontend.impl.util.FavoritesManager;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.page.Page;
import org.minimalj.security.Authentication;
import org.minimalj.util.resources.MultiResourceBundle;

public class Lish extends Lisheane implements SwingMenuBar.SwingBarProvider {
	
	private static final Logger LOG = Logger.getLogger(Lish.class.getName());
	
	/**
	 * Cutoff for checkLicense: from this day on the application refuses to run, and warnings start
	 * three weeks before it.
	 */
	private static final LocalDate END_DATE = LocalDate.of(2026, 1, 31);
	
	@Override
	public void initFrontend() {
		super.initFrontend();
		checkLicense();
		new LishStartEditor().run();
	}
	
	private static void checkLicense() {
		// The cutoff is tested first because any day past it also passes the three-week test
		// below. On or after the cutoff, the dialog is shown and the JVM exits with status 0.
		if (LocalDate.now().compareTo(END_DATE) >= 0) {
			JOptionPane.showMessageDialog(null, "Diese Version ist deaktiviert.\nBitte aktualisieren Lisheane per Download von https://updates.example/ .");
			System.exit(0);
		} else if (LocalDate.now().compareTo(END_DATE.minusWeeks(3)) >=0) {
			JOptionPane.showMessageDialog(null, "Diese Version wird in 3 Wochen deaktiviert.\nBitte aktualisieren Lisheane per Download von https://updates.example/ .");
		}
	}
	
    @Override
    public ResourceBundle getResourceBundle(Locale locale) {
        // Bundles found for Lisheane come first. The bundle named after the runtime class is then
        // inserted at index 0 ahead of them, and plugin bundles are appended last. The resulting
        // order is class-specific, shared, then plugins.
        List<ResourceBundle> resourceBundles = loadResourceBundles(locale, Lisheane.class);
        String resourceBundleName = getClass().getSimpleName();
        // The no-fallback control in properties format stops the lookup from falling back to the
        // default locale. getBundle throws MissingResourceException if no matching properties file
        // exists.
        resourceBundles.add(0, ResourceBundle.getBundle(resourceBundleName, locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES)));
        plugins.forEach(p -> resourceBundles.addAll(p.getResourceBundle(locale)));
        return new MultiResourceBundle(resourceBundles);
    }

    @Override
    protected MjHttpHandler createTangoRpcHttpHandler() {
        return null;
    }

    @Override
    public AuthenticatonMode getAuthenticatonMode() {
        return AuthenticatonMode.NOT_AVAILABLE;
    }

    @Override
    public Authentication createAuthentication() {
        return null;
    }

    @Override
    public Page createDefaultPage() {
        return new LisheaneStartPage(new LisheaneSearchPage(), new InboxPage(), new BalanceDash(), new SwingLiquidityInOutPage(), new SwingLiquiditySaldoPage());
    }

    @Override
    protected void addNavigationUserActions(ActionGroup actions) {
    }
    
    @Override
    public Dimension getFrameSize(Dimension screenSize) {
    	// Example: a 1920x1080 screen gives min(1840, 1840) by min(1000, 1000), so 1840x1000, and
    	// a 1600x950 screen gives 1520x870. A screen below either threshold gets Integer.MAX_VALUE
    	// for both sides instead of a computed size.
    	if (screenSize.width >= 1600 && screenSize.height >= 950) {
			int width = Math.min(screenSize.width - 80, 1840);
			int height = Math.min(screenSize.height - 80, 1000);
			return new Dimension(width, height);
    	} else {
    		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    	}
    }
    
    @Override
    public FavoritesManager createFavoritesManager(Consumer<LinkedHashMap<String, String>> changeListener) {
    	// Favorites are kept through the backend by LishFavoritesManager. The change listener is
    	// passed on so it hears each toggle that changes them.
    	return new LishFavoritesManager(changeListener);
    }
    
    /**
     * Country codes offered for a new company. LishConfiguration looks up their display names
     * under the resource key "LishConfigurationCountry." plus the code.
     */
    public enum LishConfigurationCountry {
    	CH, 
    	LI, 
    	DE, 
    	AT;
    }
	
	public static void main(String[] args) {
		configureLogging();
		Swing.start(new Lish());
	}
	
	private static void configureLogging() {
		// Any exception while loading the configuration is printed, and startup continues with
		// whatever logging setup is already in place.
		try (InputStream ins = Lish.class.getResourceAsStream("/logging.properties")) {
			LogManager.getLogManager().readConfiguration(ins);
		} catch (Exception x) {
			x.printStackTrace();
		}
	}
	
	private static class LishMenuBar extends SwingMenuBar {

		private static final long serialVersionUID = 1L;

		/**
		 * Navigation actions of the application, assigned in createMenus. The field is null until
		 * then, so addWindowMenuApplicationActions must not run before that assignment.
		 */
		private List<Action> navigation;
		
		public LishMenuBar(SwingFrame frame) {
			super(frame);
		}

		@Override
		protected void createMenus() {
			super.createMenus();
			// Read after super.createMenus and before the hook call below, because that hook
			// streams this list.
			navigation = Application.getInstance().getNavigation();
			// Minimal-J's window menu doesn't call this hook itself
			addWindowMenuApplicationActions(getMenu(0));
			createLishMenus();
		}
		
		@Override
		protected void addWindowMenuApplicationActions(JMenu menu) {
			menu.addSeparator();
			// Adds a check box bound to the frame's navigation action, then every navigation
			// action that is not a group. Groups are left to createLishMenus, so each top-level
			// navigation entry appears in exactly one place.
			menu.add(new JCheckBoxMenuItem(frame.navigationAction));
			addActions(menu, navigation.stream().filter(a -> !(a instanceof ActionGroup)).toList());
			menu.addSeparator();
		}

		private void createLishMenus() {
			for (Action action : navigation) {
				// Each group becomes a top-level menu, appended after the standard menus in
				// navigation order and titled with the group name.
				if (action instanceof ActionGroup actionGroup) {
					JMenu menu = new JMenu(actionGroup.getName());
					addActions(menu, actionGroup.getItems());
					add(menu);
				}
			}
		}
	}
	
	@Override
	public SwingMenuBar createMenuBar(SwingFrame frame) {
		return new LishMenuBar(frame);
	}
	
	@Override
	public SwingToolBar createToolBar(SwingFrame frame) {
		return new LishToolBar(frame);
	}

	@Override
	protected void createTheUser() {
		// Creates the application's user through an anonymous-user transaction, consistent with
		// authentication being unavailable.
		new CreateAnonymousUserTransaction().execute();
	}

}

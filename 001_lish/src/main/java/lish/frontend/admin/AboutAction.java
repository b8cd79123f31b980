package lish.frontend.admin;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Shows the name and the versions of the application, of Minimal-J and of Java.
 */
public class AboutAction extends Action {

	public AboutAction() {
		super("Info");
	}

	@Override
	public void run() {
		String name = Resources.getString("Application.name");
		StringBuilder html = new StringBuilder();
		// Names and versions go into HTML, so they are escaped.
		html.append("<h1>").append(StringUtils.escapeHTML(name)).append("</h1>");
		// The version of the package of the running application class.
		html.append("<p>Version: ").append(version(Application.getInstance().getClass())).append("</p>");
		html.append("<p>Minimal-J: ").append(version(Application.class)).append("</p>");
		html.append("<p>Java: ").append(StringUtils.escapeHTML(System.getProperty("java.version"))).append("</p>");
		Frontend.show(new HtmlPage(html.toString()).title(name));
	}

	// The version is in the manifest of the jar only; a build from the sources has none.
	private static String version(Class<?> clazz) {
		String version = clazz.getPackage().getImplementationVersion();
		// Without a manifest version the page shows "-".
		return version != null ? StringUtils.escapeHTML(version) : "-";
	}

}

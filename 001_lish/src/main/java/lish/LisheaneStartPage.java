package lish;

import java.util.List;

import lish.frontend.LisheaneSearchPage;

import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Page;
import org.minimalj.util.resources.Resources;

/**
 * The default page: a dashboard of the given pages, by default the start actions and the
 * recently changed items.
 */
public class LisheaneStartPage extends DashboardPage {

	public LisheaneStartPage() {
		// The first dash is the frontend start page with the same simple name, so it needs the
		// qualified name.
		this(new lish.frontend.LisheaneStartPage(), new LisheaneSearchPage());
	}

	public LisheaneStartPage(Page... dashes) {
		// List.of rejects null entries, so no dash may be null.
		setDashes(List.of(dashes));
	}

	@Override
	public String getTitle() {
		return Resources.getString("Start");
	}
}

package lish.frontend.common;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lish.Lisheane;
import lish.frontend.finance.AccountTablePage;
import lish.model.common.CodeClass;
import lish.model.common.Dbo;
import lish.model.common.TextTemplate;
import lish.model.finance.Account;
import lish.plugin.LisheanePlugin;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.resources.Resources;

/**
 * Lists the code tables: the code entities of the model and the code classes of the plugins.
 * Opening a row shows the table of that code class.
 */
public class CodesTablePage extends TablePage<CodesTablePage.CodeTable> {

	public static class CodeTable {
		public static final CodeTable $ = Keys.of(CodeTable.class);

		@Size(255)
		public String name;
	}

	// the pages by the rows' names: a row holds no more than its name, as the table compares its
	// rows field by field when it is shown again
	private final Map<String, Supplier<? extends Page>> pages = new HashMap<>();

	@Override
	protected Object[] getColumns() {
		return new Object[] { CodeTable.$.name };
	}

	@Override
	protected List<CodeTable> load() {
		List<CodeTable> codeTables = new ArrayList<>();
		// Codes with an active flag; others (like the settings) have editors of their own
		for (Class<?> clazz : Model.getEntityClassesRecursive(Application.getInstance().getEntityClasses())) {
			// Only classes that are both Dbo and Code are listed here; the plugins add their code
			// classes below.
			if (Dbo.class.isAssignableFrom(clazz) && Code.class.isAssignableFrom(clazz)) {
				add(codeTables, clazz, () -> createPage(clazz));
			}
		}
		for (LisheanePlugin plugin : ((Lisheane) Application.getInstance()).getPlugins()) {
			for (CodeClass codeClass : plugin.getCodeClasses()) {
				// A plugin brings its own page for its code class.
				add(codeTables, codeClass.clazz(), codeClass.page());
			}
		}
		// The rows are ordered by their displayed name.
		codeTables.sort(Comparator.comparing(c -> c.name));
		return codeTables;
	}

	private void add(List<CodeTable> codeTables, Class<?> clazz, Supplier<? extends Page> page) {
		CodeTable codeTable = new CodeTable();
		codeTable.name = Resources.getString(clazz);
		// Two classes with the same name map to one key, so both rows open the page added last.
		pages.put(codeTable.name, page);
		codeTables.add(codeTable);
	}

	@Override
	public void action(CodeTable codeTable) {
		// The map is filled in load, so a row only opens after load has run. A name missing from
		// the map throws.
		Frontend.show(pages.get(codeTable.name).get());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Page createPage(Class<?> clazz) {
		// Accounts and text templates have pages of their own. Every other code gets the generic
		// page in repository order.
		if (clazz == Account.class) {
			return new AccountTablePage();
		} else if (clazz == TextTemplate.class) {
			return new TextTemplateTablePage();
		} else {
			return new CodeTablePage((Dbo) Keys.of(clazz), null);
		}
	}

}

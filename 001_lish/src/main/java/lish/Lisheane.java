/*
 * Assembles the web application: it fixes the default locale, loads plugins through ServiceLoader,
 * and lets them extend or replace most framework hooks, including resource bundles, HTTP handling,
 * authentication, search, navigation, repository creation, backend initialisation, printing and
 * file imports. The plugin list is filled once in the constructor and read by every later hook.
 * Hooks that yield a single result (repository, printout, search) use the first plugin with a
 * non-null or true answer and otherwise fall back to a built-in default. Chained hooks (HTTP
 * handler, navigation groups) pass each plugin's result on to the next plugin.
 */
package lish;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.ServiceLoader;

import lish.backend.common.CreateTenantTransaction;
import lish.backend.dev.TanzshopDataCreator;
import lish.backend.sync.ArticleImport;
import lish.backend.sync.ArticleXlsxImport;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.PersonImport;
import lish.backend.sync.VcardImport;
import lish.backend.sync.finance.Camt53Import;
import lish.frontend.LisheaneSearchPage;
import lish.frontend.admin.AboutAction;
import lish.frontend.admin.DocumentPrintFormatEditor;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.common.ForgotPasswordAction;
import lish.frontend.finance.AccountTrxTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.AttachementTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Article;
import lish.model.article.ArticlePriceReduction;
import lish.model.article.Assortment;
import lish.model.article.SupplierAssortmentArticle;
import lish.model.common.Audit;
import lish.model.common.ExchangeRate;
import lish.model.common.Numbering;
import lish.model.common.Salutation;
import lish.model.common.Sync;
import lish.model.common.SyncSimple;
import lish.model.common.TextTemplate;
import lish.model.common.Title;
import lish.model.document.Document;
import lish.model.document.Email;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountStornoTrx;
import lish.model.finance.AccountTrx;
import lish.model.finance.AccountTrxText;
import lish.model.finance.BankAccount;
import lish.model.finance.BusinessYear;
import lish.model.finance.VatMethod;
import lish.model.finance.VatValue;
import lish.model.hr.Employee;
import lish.model.person.Contact;
import lish.model.person.PersonRelation;
import lish.model.person.PersonRelationType;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.stock.Relocation;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.plugin.LisheaneAuthenticationPlugin;
import lish.plugin.LisheanePlugin;
import lish.report.DocumentPdfGenerator;
import lish.report.LisheaneDocumentHttpHandler;
import lish.repository.LisheaneRepository;
import lish.tango.TangoRpcHttpHandler;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.frontend.impl.web.WebApplication;
import org.minimalj.frontend.impl.web.WebServer;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.security.Authentication;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.MultiResourceBundle;
import org.minimalj.util.resources.Resources;

public class Lisheane extends WebApplication {

	/**
	 * Its order is ServiceLoader discovery order, which decides both which plugin wins in
	 * first-match hooks and how plugins nest in chained ones.
	 */
	protected final List<LisheanePlugin> plugins = new ArrayList<>();

	public Lisheane() {
		// Sets the JVM-wide default locale to Swiss German before anything else runs, so later
		// locale-dependent code that names no locale uses it.
		Locale.setDefault(new Locale("de", "CH"));

		ServiceLoader.load(LisheanePlugin.class).iterator().forEachRemaining(plugins::add);
	}

	@Override
	public ResourceBundle getResourceBundle(final Locale locale) {
		// The application's own bundles come first, then each plugin's bundles are appended in
		// plugin order, and all are combined into one MultiResourceBundle.
		List<ResourceBundle> resourceBundles = loadResourceBundles(locale, getClass());
		plugins.forEach(plugin -> {
			resourceBundles.addAll(plugin.getResourceBundle(locale));
		});
		return new MultiResourceBundle(resourceBundles);
	}

	@Override
	public InputStream getIcon() {
		return getClass().getResourceAsStream("/lisheane_icon.png");
	}

	@Override
	public Class<?>[] getEntityClasses() {
		return new Class<?>[] { Article.class, BusinessYear.class, AccountTrx.class, AccountStornoTrx.class, AccountTrxText.class,
				BankAccount.class, AccountConfiguration.class, Stock.class, StockQty.class, StockTrx.class, Delivery.class, Purchase.class,
				Offer.class, Relocation.class, Settings.class, VatValue.class, VatMethod.class, Contact.class, TextTemplate.class,
				Audit.class, PersonRelation.class, PersonRelationType.class, Numbering.class, Assortment.class, ExchangeRate.class, Sync.class,
				SyncSimple.class, ArticlePriceReduction.class, SupplierAssortmentArticle.class, Intake.class, Relocation.class, Invoice.class,
				Bill.class, Employee.class, Reminder.class, Salutation.class, Title.class, DocumentPrintFormat.class, Email.class,
				User.Favorite.class };
	}

	/**
	 * The "auditing" setting defaults to "true"; any other value, such as "false" or "TRUE",
	 * selects the NoTangoRpcHttpHandler variant.
	 */
	protected MjHttpHandler createTangoRpcHttpHandler() {
		if ("true".equals(Configuration.get("auditing", "true"))) {
			return new TangoRpcHttpHandler();
		} else {
			return new TangoRpcHttpHandler.NoTangoRpcHttpHandler();
		}
	}

	@Override
	protected MjHttpHandler createHttpHandler() {
		// Wrapping starts from the document handler around the RPC handler, and each plugin may
		// wrap the result again; with plugins A then B, the returned handler is B's wrapping of
		// A's wrapping of the document handler.
		MjHttpHandler httpHandler = new LisheaneDocumentHttpHandler(createTangoRpcHttpHandler());
		for (LisheanePlugin plugin : plugins) {
			httpHandler = plugin.createHttpHandler(httpHandler);
		}
		return httpHandler;
	}
	
	@Override
	public void transactionCompleted(Transaction<?> transaction) {
		// Every plugin is told about each completed transaction, in list order.
		plugins.forEach(p -> p.transactionCompleted(transaction));
	}

	@Override
	public AuthenticatonMode getAuthenticatonMode() {
		return AuthenticatonMode.REQUIRED;
	}

	@Override
	public Authentication createAuthentication() {
		// Authentication comes only from plugins; without an authentication plugin, startup fails
		// here with an IllegalStateException.
		return LisheaneAuthenticationPlugin.getAuthentication(plugins).orElseThrow(() -> new IllegalStateException("Keine Authentication konfiguriert"));
	}
	
	@Override
	public Page createDefaultPage() {
		return new LisheaneStartPage();
	}

	@Override
	public boolean hasSearch() {
		// Search is offered only when a user is logged in.
		return Subject.getCurrent() != null;
	}

	@Override
	public void search(String query) {
		// Plugins get the query first; the first one returning true consumes it, and the generic
		// search page is then skipped.
		for (LisheanePlugin plugin : plugins) {
			if (plugin.search(query)) {
				return;
			}
		}
		new LisheaneSearchPage(query).showTableOrDetail(true);
	}

	/**
	 * The constant order is the menu order, because getNavigation iterates values(); hr and data
	 * have no built-in actions and show up only if a plugin fills them.
	 */
	public static enum NavigationGroup {
		sale, stock, purchase, accounting, hr, data, admin, user;
	}
	
	@Override
	public List<Action> getNavigation() {
		ActionGroup actions = new ActionGroup(null);
		
		// Anonymous visitors get login-related actions only in multi-tenant mode; in single-tenant
		// mode the list stays empty for them.
		if (Subject.getCurrent() == null) {
			if (LisheaneRepository.isMultiTenant()) {
				actions.add(Backend.getInstance().getAuthentication().getLoginAction());
				LisheaneAuthenticationPlugin.getTenantCreator(plugins).ifPresent(a -> actions.add(a));

				actions.add(new ForgotPasswordAction());

				// The cast requires the configured authentication to be a LisheaneAuthentication;
				// when it offers no demo action, both the separator and the entry are left out.
				Action demoLoginAction = ((LisheaneAuthentication) Backend.getInstance().getAuthentication()).getDemoLoginAction();
				if (demoLoginAction != null) {
					actions.addSeparator();
					actions.add(demoLoginAction);
				}
			}
		} else {
			actions.add(new PageAction(createDefaultPage(), Resources.getString("Start")));
			actions.add(new ArticleTablePage());
	
			for (NavigationGroup navigationGroup : NavigationGroup.values()) {
				createNavigationGroup(actions, navigationGroup);
			}
		}

		return actions.getItems();
	}

	private void createNavigationGroup(ActionGroup navigation, NavigationGroup navigationGroup) {
		// The group label is the enum's text resource.
		String actionGroupName = EnumUtils.getText(navigationGroup);
		ActionGroup actions = new ActionGroup(actionGroupName);

		switch (navigationGroup) {
		case sale: addNavigationSaleActions(actions); break;
		case stock: addNavigationStockActions(actions); break;
		case purchase: addNavigationPurchaseActions(actions); break;
		case accounting: addNavigationAccountingActions(actions); break;
		case admin: addNavigationAdminActions(actions); break;
		case user: addNavigationUserActions(actions); break;
		default: break;
		}		

		// Plugins run after the built-in actions and may return a different group, so a plugin can
		// add to, reorder or replace the group.
		for (LisheanePlugin plugin : plugins) {
			actions = plugin.addNavigationActions(navigationGroup, actions);
		}
		
		// A group left empty, for example sale for a user without the sale role and with no plugin
		// additions, is not added to the menu.
		if (!actions.getItems().isEmpty()) {
			navigation.add(actions);
		}
	}

	protected void addNavigationSaleActions(ActionGroup actions) {
		if (Subject.currentHasRole("sale")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.customers));
			actions.add(new OfferTablePage());
			actions.add(new SaleTablePage());
		}
	}

	protected void addNavigationStockActions(ActionGroup actions) {
		if (Subject.currentHasRole("stock")) {
			actions.add(new StockQtyTablePage());
			actions.add(new DeliveryTablePage());
			actions.add(new IntakeTablePage());
		}
	}

	protected void addNavigationPurchaseActions(ActionGroup actions) {
		if (Subject.currentHasRole("purchase")) {
			actions.add(new PersonTablePage(PersonTablePage.PagePersonType.suppliers));
			actions.add(new PurchaseTablePage());
		}
	}

	protected void addNavigationAccountingActions(ActionGroup actions) {
		if (Subject.currentHasRole("accounting")) {
			actions.add(new InvoiceTablePage());
			// Reminders are listed only in dev mode.
			if (Configuration.isDevModeActive()) {
				actions.add(new ReminderTablePage());
			}
			actions.add(new BillTablePage(), Resources.getString(BillTablePage.class.getSimpleName() + ".action"));
			actions.add(new BalanceReportPage.BusinessYearMandatoryAction(new BalanceReportPage()));
			actions.add(new BalanceReportPage.BusinessYearMandatoryAction(new ProfitLossReportPage()));
			actions.add(new AccountTrxTablePage());
		}
	}

	/**
	 * Unlike the other groups, no role is checked here before the admin actions are added.
	 */
	protected void addNavigationAdminActions(ActionGroup actions) {
		actions.add(new SettingsEditor());
		actions.add(new DocumentPrintFormatEditor());
		actions.add(new CodesTablePage());
		actions.add(new AttachementTablePage());
		actions.add(new FileTablePage());
		actions.add(new AboutAction());
		
		if (Configuration.isDevModeActive()) {
			// A dev-mode-only entry that runs TanzshopDataCreator as a backend transaction.
			actions.add(new Action("Demo Daten") {
				@Override
				public void run() {
					Backend.execute(new TanzshopDataCreator());
				}
			});
		}
	}

	/**
	 * Empty, so the user group gets entries only from subclasses that override this or from
	 * plugins.
	 */
	protected void addNavigationUserActions(ActionGroup actions) {
	}

	@Override
	public Routing createRouting() {
		return new LisheaneRouting();
	}
	
	@Override
	public void initFrontend() {
		// Set before the plugins initialise, so they already see this date locale setting.
		Configuration.set("MjDateLocale", "DE");
		plugins.forEach(LisheanePlugin::initFrontend);
	}

	@Override
	public Repository createRepository() {
		// The first plugin returning a non-null repository wins.
		for (LisheanePlugin plugin : plugins) {
			Repository repository = plugin.createRepository(this);
			if (repository != null) {
				return repository;
			}
		}

		// The in-memory repository is found by reflection, so it is used only if its class is on
		// the classpath; on ClassNotFoundException a LisheaneRepository is built, and any other
		// reflection failure becomes a RuntimeException.
		try {
			Class<?> clazz = Class.forName("org.minimalj.repository.memory.InMemoryRepository");
			return (Repository) clazz.getConstructor(Model.class).newInstance(this);
		} catch (ClassNotFoundException e) {
			return new LisheaneRepository(this);
		} catch (Exception e) {
			throw new RuntimeException("Memory DB konnte nicht erzeugt werden", e);
		}
	}
	
	@Override
	public void initBackend() {
		if (!LisheaneRepository.isMultiTenant() && Configuration.isDevModeActive()) {
		}
		
		// The order is plugin backend init, then tenant creation (single-tenant only), then data
		// preparation, then plugin initData, so initData runs after the tenant and the prepared
		// data exist.
		plugins.forEach(LisheanePlugin::initBackend);
		
		if (!LisheaneRepository.isMultiTenant()) {
			// The intersection cast makes the method reference both a Transaction and
			// Serializable.
			Backend.execute((Transaction<Void> & Serializable) this::createTheTenant);
		}
		
		Backend.execute(new LisheaneRepository.PrepareDataTransaction());
		
		plugins.forEach(LisheanePlugin::initData);
	}

	private Void createTheTenant() {
		// Setup runs only while the Settings table is empty, so restarting against an existing
		// database creates no second tenant or duplicate users.
		if (Backend.getInstance().getRepository().count(Settings.class, By.ALL) == 0) {
			Integer tenant = new CreateTenantTransaction(100, "Firma").execute();
			((LisheaneRepository) Backend.getInstance().getRepository()).executeAsTenant(() -> {
				createTheUser();
				createDevUser();
			}, tenant);
		}
		return null;
	}

	/**
	 * The admin gets every Department code, and the id returned by insert is written back to the
	 * object.
	 */
	protected void createTheUser() {
		User user = new User();
		user.login = "Admin";
		user.password.setPassword("123456".toCharArray());
		user.roles.add(new UserRole("admin"));
		user.departments = Codes.get(Department.class);
		// Not marked as changed: the first login demands a password of the user's own.
		user.passwordChanged = false;
		user.id = (Integer) Backend.getInstance().getRepository().insert(user);
	}

	protected void createDevUser() {
		if (Configuration.isDevModeActive()) {
			User user = new User();
			user.login = "Dev";
			user.password.setPassword("1234".toCharArray());
			// The dev user gets every role, and because passwordChanged is true it is not made to
			// set a new password.
			user.roles = LisheaneAuthentication.ALL_USER_ROLES;
			user.departments = Codes.get(Department.class);
			user.passwordChanged = true;
			user.id = (Integer) Backend.getInstance().getRepository().insert(user);
		}
	}

	public byte[] print(Document<?, ?> document) {
		// The first plugin returning a non-null byte array produces the printout; otherwise the
		// built-in PDF generator is used.
		for (LisheanePlugin plugin : plugins) {
			byte[] print = plugin.print(document);
			if (print != null) {
				return print;
			}
		}
		return new DocumentPdfGenerator().print(document);
	}

	/**
	 * Each call builds a new mutable list with the built-in importers first, then each plugin's
	 * importers in plugin order.
	 */
	public List<FileImport> getFileImports() {
		ArrayList<FileImport> fileImports = new ArrayList<>();
		fileImports.add(new PersonImport());
		fileImports.add(new VcardImport());
		fileImports.add(new ArticleXlsxImport());
		fileImports.add(new ArticleImport());
		fileImports.add(new Camt53Import());
		fileImports.add(new ExpenseImport());
		plugins.forEach(plugin -> {
			fileImports.addAll(plugin.getFileImports());
		});
		return fileImports;
	}
	
	public List<LisheanePlugin> getPlugins() {
		// Returns a read-only view, so callers see the live list but cannot change it.
		return Collections.unmodifiableList(plugins);
	}

	public static void main(String[] args) {
		// Starts the web server with a new application instance, which loads the plugins in its
		// constructor.
		WebServer.start(new Lisheane());
	}

}

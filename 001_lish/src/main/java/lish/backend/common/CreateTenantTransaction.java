/*
 * Creates a tenant and its starting data. execute first settles the tenant id: the one in the
 * settings, passed through each plugin, or else one above the highest settings id. Acting as that
 * tenant, it inserts the settings and base records only when no settings with that id exist, so a
 * second run for the same id adds nothing. The base data is built in a fixed order around the
 * shared settings object, and the id is returned in both cases.
 */
package lish.backend.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import lish.Lisheane;
import lish.backend.dev.DevDataCreator;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.backend.sync.common.ImportExampleExchangeRatesTransaction;
import lish.model.admin.Department;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.common.Numbering.NumberType;
import lish.model.common.Salutation;
import lish.model.common.Salutation.SalutationType;
import lish.model.common.Title;
import lish.model.finance.Discount;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.plugin.LisheanePlugin;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public record CreateTenantTransaction(Settings settings) implements Transaction<Integer> {
	private static final Logger LOG = Logger.getLogger(CreateTenantTransaction.class.getName());

	public CreateTenantTransaction {
		// A null settings object fails here with a NullPointerException.
		Objects.requireNonNull(settings);
	}
	
	public CreateTenantTransaction(String name) {
		this(settings(null, name));
	}
	
	public CreateTenantTransaction(int id, String name) {
		this(settings(id, name));
	}	
	
	/**
	 * Builds settings for the convenience constructors; in dev mode a sample postal address is
	 * filled in.
	 */
	private static Settings settings(Integer tenant, String name) {
		Settings settings = new Settings();
		settings.id = tenant;
		settings.name = name;
		// The chart of accounts is created in the company's currency.
		settings.currency = Configuration.get("currency", settings.currency);
		if (Configuration.isDevModeActive()) {
			settings.postal.street = "Strasse 10";
			settings.postal.zip = "8000";
			settings.postal.city = "Zürich";
		}
		return settings;
	}
	
	@Override
	public Integer execute() {
		Integer id = settings.id;
		// Each plugin gets the id left by the one before and returns the id to carry on, so the
		// last answer counts and a null leaves the choice to the database.
		for (LisheanePlugin plugin : ((Lisheane)Application.getInstance()).getPlugins()) {
			id = plugin.createTenant(id);
		}

		if (id == null) {
			// Ids 1001 and 1002 give 1003; on an empty table MAX is null, the sum stays null, and
			// the first tenant gets 1001.
			id = sqlRepository().execute(Integer.class, "SELECT MAX(id) + 1 FROM " + $(Settings.class));
			if (id == null) {
				id = 1001;
			}
		}
		
		// A final copy, because the lambda can only capture effectively final locals.
		final int tenant = id;
		((LisheaneRepository)repository()).executeAsTenant(() -> {
			// Existing settings mean the tenant already exists; nothing is inserted.
			Settings s = read(Settings.class, tenant);
			if (s != null) {
				LOG.finest("Settings schon vorhanden: " + s.id + ", Name: " + s.name);
			} else {
				LOG.fine("Erstelle Settings: " + tenant + ", Name: " + settings.name);
				settings.id = tenant;
				initSettings();
				if (LisheaneRepository.isMultiTenant()) {
					repository().insert(settings);
					createBaseData();
				} else {
					repository().insert(settings);
					createBaseData();
				}
			}
		}, tenant);
		return tenant;
	}

	private void initSettings() {
		// The postal names and the postal country are each copied from the tenant only when
		// they are empty.
		if (StringUtils.isEmpty(settings.postal.names)) {
			settings.postal.names = settings.name;
		}
		if (StringUtils.isEmpty(settings.postal.country)) {
			settings.postal.country = settings.country;
		}
	}

	private Void createBaseData() {
		LOG.finest("Erstelle Lagerplatz");
		// The stock comes first because settings.rootStock points to it, and the settings row is
		// updated to store that reference.
		settings.rootStock = StockRef.of(createStock());
		update(settings);
		
		LOG.finest("Erstelle Departmentent");
		createDepartment();
		
		LOG.finest("Erstelle Wechselkurse");
		new ImportExampleExchangeRatesTransaction().execute();
		
		createSalutations();
		
		createTitles();
		
		LOG.finest("Erstelle DocumentPrintFormat");
		DocumentPrintFormat documentPrintFormat = new DocumentPrintFormat();
		// The print format takes the tenant's id, giving one format per tenant.
		documentPrintFormat.id = settings.id;		
		documentPrintFormat.footerType = DocumentPrintFormat.FooterType.centered;
		// Rendered after initSettings, so empty postal names and country are already filled from
		// the tenant.
		documentPrintFormat.footerLine1 = settings.postal.renderAsLine(settings);
		if (Configuration.isDevModeActive()) {
			// In dev mode a sample logo from the classpath is stored; a read error is rethrown
			// unchecked.
			try (InputStream in = DevDataCreator.class.getClassLoader().getResourceAsStream("logo_mj.png")) {
				documentPrintFormat.logo = in.readAllBytes();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		repository().insert(documentPrintFormat);
		
		createDiscount();
		
		LOG.fine("Erstelle NumberPrefixes");
		createNumbers();
		
		// Every NumberType constant needs exactly one Numbering row; if createNumbers misses or
		// repeats a type, the count differs and tenant creation stops with an exception.
		if (!(repository().count(Numbering.class, By.ALL) == Numbering.NumberType.values().length)) {
			throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt");
		}
		
		long numberingCount = repository().count(Numbering.class, By.ALL);
		if (numberingCount != Numbering.NumberType.values().length) {
			throw new IllegalStateException("Nicht die richtige Anzahl NumberPrefixes erstellt (" + numberingCount + " anstatt " + Numbering.NumberType.values().length + ")");
		}

		LOG.fine("Importiere Basis-Konten");
		// Accounts come last, for the id now stored in the settings.
		new InitializeAccountsTransaction(settings.id).execute();
		
		return null;
	}

	private Department createDepartment() {
		Department department = new Department();
		department.name = "Hauptsitz";
		department.main = true;
		department.id = (Integer) repository().insert(department);
		return department;
	}

	private Stock createStock() {
		Stock stock = new Stock();
		stock.name = Resources.getString("stock");
		stock.type = StockType.stock;
		stock.id = (Integer) repository().insert(stock);
		return stock;
	}

	private void createSalutations() {
		createSalutation(SalutationType.male);
		createSalutation(SalutationType.female);
		// One salutation covers the male and female types together, with its text under its own
		// resource key.
		createSalutation("Salutation.maleAndFemale", Set.of(SalutationType.male, SalutationType.female));
		createSalutation(SalutationType.familiy);
	}

	private void createSalutation(SalutationType salutationType) {
		createSalutation("Salutation." + salutationType.name(), Set.of(salutationType));
	}

	private void createSalutation(String textKey, Set<SalutationType> salutationTypes) {
		Salutation salutation = new Salutation();
		salutation.name = Resources.getString(textKey);
		salutation.salutationTypes.addAll(salutationTypes);
		repository().insert(salutation);
	}
	
	private void createTitles() {
		// Title.values is a comma-separated resource list; each entry is trimmed, so "Dr., Prof."
		// gives the titles Dr. and Prof.
		for (String t : Resources.getString("Title.values").split(",")) {
			createTitle(t.trim());
		}
	}
	
	private void createTitle(String title) {
		Title t = new Title();
		t.name = title;
		repository().insert(t);
	}

	private void createDiscount() {
		Backend.execute(new Discount.CreatePresetDiscountTransaction(), true);
	}

	/**
	 * One Numbering per NumberType with its number prefix; only articles allow custom numbers, and
	 * persons and employees get an empty prefix.
	 */
	private void createNumbers() {
		createNumber(NumberType.article, "ART-", true);
		createNumber(NumberType.delivery, "LI-", false);
		createNumber(NumberType.invoice, "RG-", false);
		createNumber(NumberType.offer, "OF-", false);
		createNumber(NumberType.person, "", false);
		createNumber(NumberType.purchase, "EK-", false);
		createNumber(NumberType.sale, "AT-", false);
		createNumber(NumberType.intake, "AN-", false);
		createNumber(NumberType.reminder, "MN-", false);
		createNumber(NumberType.relocation, "RL-", false);
		createNumber(NumberType.bill, "LR-", false);
		createNumber(NumberType.employee, "", false);
	}

	private Numbering createNumber(NumberType numberType, String prefix, boolean customNumbers) {
		Numbering numbering = new Numbering();
		numbering.type = numberType;
		numbering.prefix = prefix;
		numbering.customNumbers = customNumbers;
		numbering.id = (Integer) repository().insert(numbering);
		return numbering;
	}
}

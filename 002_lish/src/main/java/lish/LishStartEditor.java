/*
 * Runs the startup dialog that picks a company database, either an existing file or a new company,
 * then starts the backend and logs in. The user fills the form built in createForm, and a
 * five-second Swing timer keeps the existing-database state current through refresh. save checks
 * that the chosen file can be read, sets the database URL and currency, starts the backend, and
 * fills the settings of a new company. closeWith keeps the dialog open while save returns null.
 * finished logs in a built-in user and stops the timer.
 */
package lish;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.Timer;

import lish.frontend.DbFilepickerFormElement;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.admin.User;

import org.minimalj.application.Application;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.security.Subject;
import org.minimalj.security.model.UserRole;

public class LishStartEditor extends Editor.SimpleEditor<LishConfiguration> {
	private static final Logger LOG = Logger.getLogger(LishStartEditor.class.getName());

	private final Timer timer;
	
	public LishStartEditor() {
		// The Swing timer fires on the event thread every 5000 ms, so refresh can touch the form
		// directly; finished stops it.
		timer = new Timer(5000, e -> refresh());
		timer.start();
	}

	@Override
	public int getHeight() {
		return 320;
	}
	
	@Override
	public int getWidth() {
		return 520;
	}
	
	@Override
	protected void cancel() {
		// Closing the startup dialog without choosing a database ends the whole application.
		System.exit(0);
	}

	@Override
	protected LishConfiguration createObject() {
		LishConfiguration configuration = new LishConfiguration();
		// init fills in the starting values, and createForm reads newOrExisting from them.
		configuration.init();
		return configuration;
	}
	
	@Override
	protected Form<LishConfiguration> createForm() {
		Form<LishConfiguration> form = new Form<>(2);
		form.group("company");
		
		LishConfiguration.NewOrExistingEnum[] newOrExistingValues;
		// The radio buttons list the current choice first, so EXISTING appears at the top when the
		// initial object asks for an existing database.
		if (getObject().newOrExisting == LishConfiguration.NewOrExistingEnum.EXISTING) {
			newOrExistingValues = new LishConfiguration.NewOrExistingEnum[] { LishConfiguration.NewOrExistingEnum.EXISTING, LishConfiguration.NewOrExistingEnum.NEW};
		} else {
			newOrExistingValues = new LishConfiguration.NewOrExistingEnum[] { LishConfiguration.NewOrExistingEnum.NEW, LishConfiguration.NewOrExistingEnum.EXISTING };
		}
		RadioButtonsFormElement<Object> newOrExistingFormElement = new RadioButtonsFormElement(LishConfiguration.$.newOrExisting, newOrExistingValues);
		form.line(newOrExistingFormElement);

		form.line(LishConfiguration.$.existingCompany.name);

		form.line(LishConfiguration.$.newName); 
		List<String> currencies = List.of("CHF", "EUR");
		form.line(new EnumFormElement(LishConfiguration.$.newCountry, false), new ComboBoxFormElement(LishConfiguration.$.newCurrency, currencies, ComboBoxFormElement.NO_NULL_STRING));
		
		// Each dependency recomputes the last property whenever the first one changes, so typing a
		// company name updates the proposed database file.
		form.addDependency(LishConfiguration.$.newName, new LishConfiguration.NewDatabaseFileUpdater(), LishConfiguration.$.newDatabaseFile);
		form.addDependency(LishConfiguration.$.existingDatabaseFile, new LishConfiguration.ExistingDatabaseFileUpdater(), LishConfiguration.$.existingCompany);
		// CH or LI gives "CHF", and any other country gives "EUR", which matches the two values
		// the currency combo box offers.
		form.addDependency(LishConfiguration.$.newCountry, (newCountry, c) -> (newCountry == Lish.LishConfigurationCountry.CH || newCountry == Lish.LishConfigurationCountry.LI) ? "CHF" : "EUR", LishConfiguration.$.newCurrency);
		
		form.group("database");
		form.line(new DbFilepickerFormElement(LishConfiguration.$.existingDatabaseFile));
		form.line(new DbFilepickerFormElement(LishConfiguration.$.newDatabaseFile));
		// Enter on the new/existing choice confirms the dialog
		for (Component component : ((JComponent) newOrExistingFormElement.getComponent()).getComponents()) {
			component.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						getSaveAction().run();
					}
				}
			});
		}
		
		return form;
	}
	
	public void refresh() {
		// Checks the existing database again and calls objectChanged so the form shows the new
		// state.
		getObject().refreshExistingDatabase();
		objectChanged();
	}

	@Override
	protected LishConfiguration save(LishConfiguration configuration) {
		// The check is repeated at save time because the file may have been locked or removed
		// since the last timer tick.
		configuration.refreshExistingDatabase();
		if (configuration.newOrExisting == LishConfiguration.NewOrExistingEnum.EXISTING && configuration.isExceptionWhenReadingExistingDatabaseFile()) {
			// The message is shown only while no database URL has been configured yet. In both
			// cases null keeps the dialog open.
			if (Configuration.get("MjSqlDatabase") == null) {
				Frontend.showError("Die Datei wird bereits verwendet oder kann nicht gelesen werden");
			}
			return null;
		}

		// The database URL and the currency of a new company must be set before initBackend(),
		// which connects using the one and creates the chart of accounts in the other.
		Configuration.set("MjSqlDatabase", configuration.getDatabaseUrl());
		Configuration.set("currency", configuration.newCurrency);
		Application.getInstance().initBackend();

		if (configuration.newOrExisting == LishConfiguration.NewOrExistingEnum.NEW) {
			// A new database already holds one Settings record after initBackend, and here it
			// receives the name and country that were entered.
			Settings settings = Backend.findOne(Settings.class, By.ALL);
			settings.name = configuration.newName;
			settings.country = configuration.newCountry.name();
			settings.postal.names = settings.name;
			settings.postal.country = settings.country;
			Backend.save(settings);
		}
		// The chosen file goes to the front of the recent-database list, and its directory becomes
		// the "files" location.
		String databaseFile = configuration.newOrExisting == LishConfiguration.NewOrExistingEnum.NEW ? configuration.newDatabaseFile : configuration.existingDatabaseFile;
		configuration.updateRecentDatabases(databaseFile);
		Configuration.set("files", configuration.getAbsoluteFilePath());
		
		return configuration;
	}
	
	@Override
	protected boolean closeWith(LishConfiguration result) {
		// A null result from save means the file could not be used, so the dialog stays open.
		if (result != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	protected void finished(LishConfiguration result) {
		// No login takes place: a user named "User" is built in memory with all six roles and
		// every department stored in the database.
		User user = new User();
		user.login = "User";
		List<String> roles = List.of("admin", "sale", "stock", "purchase", "hr", "accounting");
		for (String role : roles) {
			user.roles.add(new UserRole(role));
		}
		user.departments.addAll(Backend.find(Department.class, By.ALL));
		
		Subject subject = new Subject(user);
		Frontend.getInstance().login(subject);
		timer.stop();
	}
}

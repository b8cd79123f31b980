/*
 * Drives the desktop window of one company, created once for the whole class, so every test works
 * on the same frame and database. The inboxPath user preference is read before and restored after
 * the class, because one test writes it. Tests reach components through the LishTest helpers on
 * the event thread; showStartPage, clickFavorite, watchers and rows are local helpers on top of
 * them.
 */
package lish;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import lish.frontend.article.ArticleTablePage;
import lish.frontend.person.PersonPage;
import lish.frontend.swing.SwingLiquiditySaldoPage;
import lish.model.admin.User;
import lish.model.person.Person;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.repository.query.By;

/**
 * The desktop's window after the start editor opened a new company.
 */
public class LishDesktopTest extends LishTest {
	/**
	 * The Lish package's user preference node, where the program itself keeps inboxPath; hence the
	 * save and restore around the class.
	 */
	private static final Preferences PREFERENCES = Preferences.userNodeForPackage(Lish.class);
	private static String inboxPathBefore;
	private static SwingFrame frame;

	@BeforeAll
	public static void createCompany() throws Exception {
		// Read before the company is created, so the value from before the tests is what gets
		// restored.
		inboxPathBefore = PREFERENCES.get("inboxPath", null);
		frame = createCompany("Laden", "Schweiz");
	}

	@AfterAll
	public static void restoreInboxPath() {
		// With no earlier value the key is removed instead of being set.
		if (inboxPathBefore != null) {
			PREFERENCES.put("inboxPath", inboxPathBefore);
		} else {
			PREFERENCES.remove("inboxPath");
		}
	}

	@Test
	public void dashboardShowsItsFiveDashes() throws Exception {
		showStartPage();
		// Only labels on screen count, so titles on hidden pages do not satisfy the check.
		List<String> labels = edt(() -> find(frame, JLabel.class).stream().filter(JLabel::isShowing).map(JLabel::getText).toList());
		assertTrue(labels.containsAll(List.of("Zuletzt geändert", "Ordner", "Bilanz", "Ein- und Ausgänge", "Liquidität")), labels.toString());
		// the balance with the accounts of the new company, and the two charts
		JTable balance = edt(() -> find(frame, JTable.class).stream().filter(t -> t.getRowCount() > 0).findFirst().get());
		// The first table with rows is taken as the balance; its row with account number 1000 must
		// be Kasse in the chart of accounts created for Schweiz.
		assertEquals("Kasse", edt(() -> rows(balance).stream().filter(r -> r.get(0).equals("1000")).findFirst().get().get(1)));
		// MonthChart is package-private in another package, so its class is taken from a fresh
		// chart; the in/out chart and the saldo chart make two.
		assertEquals(2, edt(() -> find(frame, new SwingLiquiditySaldoPage().getContent().getClass()).size()));
	}

	@Test
	public void inboxImportsAFileOfItsFolder() throws Exception {
		Path inbox = Files.createDirectory(folder.resolve("inbox"));
		// The header row names the person fields and the separator is a semicolon.
		Files.writeString(inbox.resolve("kunden.csv"), "name;firstName;city\nMuster;Anna;Bern\nBeispiel;Urs;Thun\n");
		showStartPage();
		// Typing the folder into the dash's Ordner field makes its table list that folder.
		type(frame, "Ordner", inbox.toString());
		// The inbox table is told apart from others by its first column, Datei.
		JTable table = edt(() -> find(frame, JTable.class).stream().filter(t -> t.isShowing() && t.getColumnName(0).equals("Datei")).findFirst().get());
		assertEquals(List.of("kunden.csv"), edt(() -> rows(table).stream().map(r -> r.get(0)).toList()));
		// a double click on the file offers the import that fits it
		SwingUtilities.invokeLater(() -> table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
		// The double click is posted, not awaited, and the test then polls for the dialog it
		// opens.
		Window dialog = dialog("Importieren");
		SwingUtilities.invokeLater(() -> button(dialog, "Ok").doClick());
		assertEquals("2 Personen importiert", message());
		List<Person> persons = Backend.find(Person.class, By.ALL);
		// Sorted, so the check does not depend on the order the repository returns.
		assertEquals(List.of("Anna Muster Bern", "Urs Beispiel Thun"), persons.stream().map(p -> p.firstName + " " + p.name + " " + p.address.city).sorted().toList());
	}

	@Test
	public void inboxWatchesItsFolderWhileShown() throws Exception {
		Path inbox = Files.createDirectory(folder.resolve("eingang"));
		// This time the page takes the folder from the preference instead of a typed value.
		PREFERENCES.put("inboxPath", inbox.toString());
		showStartPage();
		click(frame, "Automatisch importieren");
		// Gives the watcher thread time to start before it is counted.
		Thread.sleep(500);
		assertEquals(1, watchers());
		// a file gone before it can be read (a link to a deleted file) fails, the next file is offered
		Files.createSymbolicLink(inbox.resolve("temp.csv"), folder.resolve("weg.csv"));
		// The link points to a file that does not exist, so reading it fails with this message.
		assertEquals("Import fehlgeschlagen, ev. falscher Filetyp", message());
		// Written outside and then moved in, so the file shows up in the inbox complete.
		Files.move(Files.writeString(folder.resolve("kunden.csv"), "name;firstName;city\nMuster;Anna;Bern\n"), inbox.resolve("kunden.csv"));
		Window dialog = dialog("Importieren");
		// The import dialog is closed without importing.
		edt(() -> {
			dialog.dispose();
			return null;
		});
		// the watcher ends when the page is left
		later(frame, () -> Frontend.show(new ArticleTablePage()));
		// Gives the watcher time to notice the page change and end.
		Thread.sleep(500);
		assertEquals(0, watchers());
	}

	@Test
	public void newActionsOfTheToolBar() throws Exception {
		// The popup is built directly instead of being opened from the toolbar.
		JPopupMenu popup = edt(() -> new LishToolBar.LishNewPopupMenu());
		List<JMenuItem> items = edt(() -> find(popup, JMenuItem.class));
		List<String> dialogs = new ArrayList<>();
		for (JMenuItem item : items) {
			// Each action opens a dialog whose title is recorded; disposing it before the next
			// item keeps window from finding the previous one.
			later(frame, () -> item.getAction().actionPerformed(null));
			Window dialog = window(w -> w instanceof JDialog);
			dialogs.add(((JDialog) dialog).getTitle());
			edt(() -> {
				dialog.dispose();
				return null;
			});
		}
		// sales and the invoice first ask for the company's own address
		assertEquals(List.of("Absenderadresse", "Absenderadresse", "Absenderadresse", "Absenderadresse", "Neue Quittung", "Person", "Kontakt", "Neuer Artikel", "Neue Buchung"), dialogs);

		// a new person gets the next number and the company's country, and is shown
		later(frame, () -> items.get(5).getAction().actionPerformed(null));
		// Index 5 is the item whose dialog is titled Person in the list above.
		Window dialog = dialog("Person");
		type(dialog, "Name", "Keller");
		click(dialog, "Ok");
		Person person = Backend.find(Person.class, By.field(Person.$.name, "Keller")).get(0);
		assertNotNull(person.number);
		// CH is the code of Schweiz, the country given when the class created its company.
		assertEquals("CH", person.address.country);
		assertTrue(edt(() -> frame.getVisiblePage()) instanceof PersonPage);

		// the next new person from the same menu gets the next number
		later(frame, () -> items.get(5).getAction().actionPerformed(null));
		dialog = dialog("Person");
		type(dialog, "Name", "Huber");
		click(dialog, "Ok");
		// Only a different number is required, not a particular one.
		assertNotEquals(person.number, Backend.find(Person.class, By.field(Person.$.name, "Huber")).get(0).number);
	}

	@Test
	public void menuBarFromTheNavigation() throws Exception {
		// Each menu becomes its text plus its item count, so names and sizes are checked together.
		List<String> menus = edt(() -> {
			List<String> texts = new ArrayList<>();
			for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
				JMenu menu = frame.getJMenuBar().getMenu(i);
				texts.add(menu.getText() + " " + menu.getItemCount());
			}
			return texts;
		});
		// the single actions of the navigation are in the window menu
		assertEquals("Start", edt(() -> frame.getJMenuBar().getMenu(0).getItem(9).getText()));
		assertEquals(List.of("Fenster 12", "Anzeige 11", "Favoriten 1", "Verkauf 3", "Lager 3", "Einkauf 2", "Buchhaltung 5", "Administration 6"), menus);
	}

	@Test
	public void favoritesAreStoredAsUserFavorites() throws Exception {
		// The favorite applies to the page shown, so the article table is shown first and given
		// time to appear.
		later(frame, () -> Frontend.show(new ArticleTablePage()));
		Thread.sleep(500);
		// The first click stores a User.Favorite and adds it as the first entry of the third menu.
		clickFavorite();
		List<User.Favorite> favorites = Backend.find(User.Favorite.class, By.ALL);
		assertEquals(1, favorites.size());
		assertEquals("Artikel", edt(() -> frame.getJMenuBar().getMenu(2).getItem(0).getText()));
		// A second click removes it again, leaving no favorite behind.
		clickFavorite();
		assertEquals(0, Backend.count(User.Favorite.class, By.ALL));
	}

	private static void showStartPage() throws Exception {
		// Shows the application's default page, then polls until the frame shows
		// LisheaneStartPage.
		later(frame, () -> Frontend.show(Application.getInstance().createDefaultPage()));
		window(w -> w == frame && frame.getVisiblePage() instanceof LisheaneStartPage);
	}

	private static void clickFavorite() throws Exception {
		edt(() -> {
			find(frame, AbstractButton.class).stream().filter(b -> "Favorite".equals(b.getToolTipText())).findFirst().get().doClick();
			return null;
		});
	}

	private static long watchers() {
		// Counts live threads that are inside the run method of a class whose name ends with
		// InboxPage$DirectoryWatcher.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(e -> e.getClassName().endsWith("InboxPage$DirectoryWatcher") && e.getMethodName().equals("run"))).count();
	}

	private static List<List<String>> rows(JTable table) {
		List<List<String>> rows = new ArrayList<>();
		for (int r = 0; r < table.getRowCount(); r++) {
			List<String> row = new ArrayList<>();
			for (int c = 0; c < table.getColumnCount(); c++) {
				// String.valueOf turns each cell into text, a null cell into "null", so rows
				// compare as strings.
				row.add(String.valueOf(table.getValueAt(r, c)));
			}
			rows.add(row);
		}
		return rows;
	}
}

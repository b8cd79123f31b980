/*
 * Adds a "Neu erstellen ..." button to the main toolbar that opens a popup menu of creation
 * actions. Each menu entry is a framework Action or Editor that Swing adapts into a menu item. The
 * entries create sales of three types, invoices and receipts, persons, contacts, articles and
 * manual account transactions. The new-person and new-contact editors are defined here, and each
 * opens the matching page after saving. NewSaleAction makes sure an article exists and that the
 * company's own address is complete before it starts a sale creator.
 */
package lish;

import com.formdev.flatlaf.extras.FlatSVGIcon;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.admin.SettingsEditor;
import lish.frontend.article.ArticleCreator;
import lish.frontend.document.DocumentEditor;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.person.ContactTablePage;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.person.PersonPage;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.common.Numbering;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.impl.swing.SwingFrame;
import org.minimalj.frontend.impl.swing.SwingToolBar;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;

class LishToolBar extends SwingToolBar {
	private static final long serialVersionUID = 1L;

	public static class NewPersonAction extends PersonEditor {
		public NewPersonAction() {
			// No existing person is passed; the editor edits the object that createObject builds.
			super(null, PersonForm.PersonFormType.NEW_PERSON);
		}
		
		// The number is taken each time the editor opens, not once when the popup menu is built.
		@Override
		protected Person createObject() {
			Person person = new Person();
			// Each opened editor draws the next person number through a backend transaction, so
			// cancelled editors also use up numbers.
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			person.address.country = Settings.get().country;
			return person;
		}
		
		@Override
		protected String getResourceName() {
			// Returns "Person" so the menu entry uses the Person resources for its label.
			return Person.class.getSimpleName();
		}
		
		@Override
		protected void finished(Person person) {
			Frontend.show(new PersonPage(person));
		}
	}
	
	public static class NewContactAction extends Editor.NewObjectEditor<Contact> {
		@Override
		protected String getResourceName() {
			return Contact.class.getSimpleName();
		}
		
		@Override
		protected Form<Contact> createForm() {
			// false is passed to ContactForm, whose meaning is defined there.
			return new ContactTablePage.ContactForm(false);
		}

		@Override
		protected Contact save(Contact contact) {
			return Backend.save(contact);
		}
		
		@Override
		protected void finished(Contact contact) {
			// After saving, the contact table opens, not the single contact that was saved.
			Frontend.show(new ContactTablePage());
		}
	}

	/**
	 * The path is built from the package of Lish, so for package lish it resolves to
	 * "lish/add.svg" on the classpath.
	 */
	private static final Icon ICON_ADD = new FlatSVGIcon(Lish.class.getPackage().getName().replace(".", "/") + "/add.svg");

	/**
	 * The frame is not used; the buttons are added later by fillToolBar.
	 */
	public LishToolBar(SwingFrame frame) {
	}
	
	@Override
	protected void fillToolBar() {
		LishNewPopupMenu popupMenu = new LishNewPopupMenu();
		JButton button = new JButton("Neu erstellen ...", ICON_ADD);
		// The popup opens just below the button, 2 pixels from its left edge.
		button.addActionListener(e -> popupMenu.show(button, 2, button.getHeight()));
		add(button);
		
		// The new button is added before the framework's own buttons, so it appears first.
		super.fillToolBar();
	}
	
	public static class LishNewPopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;

		public LishNewPopupMenu() {
			add(SwingFrontend.adaptAction(new NewSaleAction(Sale.SaleType.delivery)));
			add(SwingFrontend.adaptAction(new NewSaleAction(Sale.SaleType.direct)));
			add(SwingFrontend.adaptAction(new NewSaleAction(Sale.SaleType.service)));
			add(new JSeparator());
			add(SwingFrontend.adaptAction(new DirectSaleCreator.InvoiceCreator()));
			add(SwingFrontend.adaptAction(new DirectSaleCreator.ReceiptCreator()));
			add(new JSeparator());
			add(SwingFrontend.adaptAction(new NewPersonAction()));
			add(SwingFrontend.adaptAction(new NewContactAction()));
			add(new JSeparator());
			add(SwingFrontend.adaptAction(new ArticleCreator(ArticleBase.ArticleType.article)));
			add(new JSeparator());
			add(SwingFrontend.adaptAction(new ManualAccountTransactionEditor()));
		}
	}	

	public static class NewSaleAction extends Action {
		private final Sale.SaleType saleType;
		
		public NewSaleAction(Sale.SaleType saleType) {
			this.saleType = saleType;
		}
		
		@Override
		protected String getResourceName() {
			// For example, delivery gives the key "SaleType.delivery", so each sale type gets its
			// own label.
			return Sale.SaleType.class.getSimpleName() + "." + saleType.name();
		}
		
		@Override
		public void run() {
			// The action stops without creating anything when assertArticleAvailable returns
			// false.
			if (!DocumentEditor.assertArticleAvailable()) return;
			NewSaleMenu.NewSaleEditModel newSale = new NewSaleMenu.NewSaleEditModel();
			newSale.newSaleType = saleType;
			// Direct sales use DirectSaleCreator and the other sale types use the general
			// SaleCreator.
			SaleCreator creator = saleType == Sale.SaleType.direct ? new DirectSaleCreator(newSale) : new SaleCreator(newSale);
			
			Settings settings = Settings.get();
			if (!settings.isOwnAddressComplete()) {
				SettingsEditor.AddressSettingsEditor editor = new SettingsEditor.AddressSettingsEditor();
				// When the company's own address is incomplete, the address editor runs first, and
				// the sale creator starts from its callback after it closes.
				editor.run(r -> {
					creator.run();
				});
			} else {
				creator.run();
			}
		}
	}
}

/*
 * Start page whose list of actions depends on the current user's roles. The sale role adds entries
 * for new sales, new customers and new articles. The accounting role adds either the business-year
 * creator, when it is enabled, or the manual booking editor. The list is built once, when the page
 * is created.
 */
package lish.frontend;

import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.NewArticleMenu;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.finance.BusinessYearCreator;
import lish.frontend.finance.ManualAccountTransactionEditor;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.person.PersonPage;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleEditor;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.QueryPage;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class LisheaneStartPage extends QueryPage {

	public LisheaneStartPage() {
		super(actions());
	}
	
	@Override
	public String getTitle() {
		return Resources.getString(LisheaneStartPage.class.getSimpleName());
	}

	private static List<Action> actions() {
		List<Action> actions = new ArrayList<>();
		// Roles are checked independently: a user with both gets both sets, and one with neither
		// gets an empty page.
		if (Subject.currentHasRole("sale")) {
			actions.add(new NewSaleMenu());
			actions.add(new NewCustomerStartAction());
			// After an article is created, the article table is shown.
			actions.add(new NewArticleMenu(result -> Frontend.show(new ArticleTablePage())));
		}
		
		if (Subject.currentHasRole("accounting")) {
			BusinessYearCreator businessYearCreator = new BusinessYearCreator();
			if (businessYearCreator.isEnabled()) {
				actions.add(businessYearCreator);
			} else {
				actions.add(new ManualAccountTransactionEditor());
			}
		}
	
		return actions;
	}

	/**
	 * Opens the sale editor on a freshly initialised Sale and shows the saved document's page
	 * afterwards.
	 */
	public static class NewSaleStartAction extends Action {
	
		@Override
		public void run() {
			Sale sale = new Sale();
			sale.init();
			new SaleEditor().from(sale).run(s -> Frontend.show(new BusinessDocumentPage<>(s, null)));
		}
	}

	public static class NewCustomerStartAction extends PersonEditor {

		public NewCustomerStartAction() {
			super(person(), PersonForm.PersonFormType.NEW_CUSTOMER);
		}
		
		/**
		 * Static because it builds the argument for the super constructor call, where no instance
		 * exists yet.
		 */
		private static Person person() {
			Person person = new Person();
			// New customers default to the country from Settings.
			person.address.country = Settings.get().country;
			person.isCustomer = true;
			return person;
		}

		/**
		 * Takes the next person number each time the editor opens, even if it is cancelled later, as
		 * the action is kept by the page.
		 */
		@Override
		protected Person createObject() {
			Person person = super.createObject();
			person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
			return person;
		}

		@Override
		protected void finished(Person person) {
			// After saving, the new person's page is shown.
			Frontend.show(new PersonPage(person));
		}
	}
	
}

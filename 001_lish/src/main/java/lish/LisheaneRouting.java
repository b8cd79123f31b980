/*
 * Maps route names to pages and back. The constructor registers fixed pages, then uses
 * registerDocument and registerPerson to register each entity kind twice: a plural route for its
 * table page and a singular route for a detail page read by id from the backend, with the plural
 * route as its parent. documentClasses records which singular route name belongs to each document
 * class.
 */
package lish;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.article.ArticleTablePage;
import lish.frontend.article.StockQtyTablePage;
import lish.frontend.common.CodesTablePage;
import lish.frontend.document.DocumentPage;
import lish.frontend.finance.AccountTablePage;
import lish.frontend.finance.BalanceReportPage;
import lish.frontend.finance.BusinessYearTablePage;
import lish.frontend.finance.ProfitLossReportPage;
import lish.frontend.finance.ReminderTablePage;
import lish.frontend.person.PersonPage;
import lish.frontend.person.PersonTablePage;
import lish.frontend.purchase.BillTablePage;
import lish.frontend.purchase.IntakeTablePage;
import lish.frontend.purchase.PurchaseTablePage;
import lish.frontend.sale.DeliveryTablePage;
import lish.frontend.sale.InvoiceTablePage;
import lish.frontend.sale.OfferTablePage;
import lish.frontend.sale.SaleTablePage;
import lish.frontend.sync.FileTablePage;
import lish.model.article.ArticleView;
import lish.model.document.Document;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.report.SaleAbcReportPage;
import lish.report.SaleReportPage;
import lish.report.StockAbcReportPage;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.DashboardPage;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;

public class LisheaneRouting extends Routing {
	/**
	 * Filled by registerDocument; it is static, so its entries are shared by all instances.
	 */
	private static final Map<Class<?>, String> documentClasses = new HashMap<>();
	
	public LisheaneRouting() {
		// The dashboard route casts the application's default page to DashboardPage, so
		// createDefaultPage must return a DashboardPage subtype.
		register("dashboard", DashboardPage.class, p -> (DashboardPage) Application.getInstance().createDefaultPage());
		register("files", FileTablePage.class);
		
		registerDocument("sale", Sale.class, SaleTablePage.class);
		registerDocument("purchase", Purchase.class, PurchaseTablePage.class);
		registerDocument("bill", Bill.class, BillTablePage.class);
		registerDocument("delivery", Delivery.class, DeliveryTablePage.class);
		registerDocument("intake", Intake.class, IntakeTablePage.class);
		registerDocument("invoice", Invoice.class, InvoiceTablePage.class);
		registerDocument("offer", Offer.class, OfferTablePage.class);
		registerDocument("reminder", Reminder.class, ReminderTablePage.class);

		registerPerson("person", PersonTablePage.PagePersonType.persons);
		registerPerson("customer", PersonTablePage.PagePersonType.customers);
		registerPerson("supplier", PersonTablePage.PagePersonType.suppliers);

		register("articles", ArticleTablePage.class);
		// The route id is the article id: resolving it runs ArticleLoader and opens the first
		// result, or gives null when nothing is found; a non-numeric id makes Integer.parseInt
		// throw. The parent route is "articles".
		register("article", ArticlePage.class, p -> p.getArticleView().articleId.toString(),
				id -> {
					List<ArticleView> articles = Backend.execute(new ArticleLoader(Integer.parseInt(id)));
					return articles != null && !articles.isEmpty() ? new ArticlePage(articles.get(0), List.of()) : null;
				}, "articles");
		
		register("codes", CodesTablePage.class);
		
		register("accounts", AccountTablePage.class, "codes");
		register("businessYears", BusinessYearTablePage.class, "codes");
		
		register("quantities", StockQtyTablePage.class);

		register("balanceReport", BalanceReportPage.class);
		register("profitLoss", ProfitLossReportPage.class);

		register("saleReportPage", SaleReportPage.class);
		register("saleAbcReportPage", SaleAbcReportPage.class);
		register("stockAbcReportPage", StockAbcReportPage.class);
	}

	/**
	 * For example, base "delivery" registers the table route "deliveries" and the detail route
	 * "delivery"; a detail id is read with Integer.valueOf, and a missing document resolves to a
	 * null page.
	 */
	public void registerDocument(String base, Class<? extends Document<?, ?>> clazz, Class<? extends TablePage<?>> tablePageClass) {
		String plural = plural(base);
		register(plural, tablePageClass);
		register(base, DocumentPage.class, p -> p.getDocumentId(),
				id -> {
					Document<?, ?> document = Backend.read(clazz, Integer.valueOf(id));
					return document != null ? document.createPage(List.of()) : null;
				}, plural);
		documentClasses.put(clazz, base);
	}
	
	/**
	 * Each table route builds a fresh PersonTablePage of the given type, while all three detail
	 * routes read a plain Person, so the type only affects how getPersonId produces the id.
	 */
	public void registerPerson(String base, PersonTablePage.PagePersonType pagePersonType) {
		String plural = plural(base);
		register(plural, PersonTablePage.class, p -> new PersonTablePage(pagePersonType));
		register(base, PersonPage.class, p -> p.getPersonId(pagePersonType),
				id -> {
					Person person = Backend.read(Person.class, Integer.valueOf(id));
					return person != null ? new PersonPage(person) : null;
				}, plural);
	}
	
	/**
	 * Examples traced through the branches: "delivery" becomes "deliveries", "files" stays
	 * "files", and "invoice" becomes "invoices".
	 */
	public static String plural(String singular) {
		if (singular.endsWith("y")) {
			return singular.substring(0, singular.length() - 1) + "ies";
		} else if (singular.endsWith("s")) {
			return singular;
		} else {
			return singular + "s";
		}
	}
}

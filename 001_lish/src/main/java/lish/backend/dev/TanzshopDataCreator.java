/*
 * Fills the repository with demo data by calling the application's own save transactions through
 * their execute() methods inside this one. It creates five persons, four articles (one of them
 * with three size variants), a closed purchase into the root stock, a direct sale and an open
 * delivery order. The helpers person and article save at once and return the stored objects, while
 * purchasePosition and salePosition only attach positions to a document that the matching
 * transaction then saves. The purchase is saved before the sales, so the goods they take are
 * already booked into stock.
 */
package lish.backend.dev;

import java.math.BigDecimal;
import java.util.List;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DirectSaleTransaction;
import lish.backend.document.SaveDboTransaction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Demo-Daten eines Tanzshops: Lieferanten, Kunden, einige Artikel, ein abgeschlossener Einkauf an
 * Lager, ein Barverkauf und ein Lieferauftrag mit Rechnung. Alles über die Transaktionen der
 * Anwendung, damit Lager, Nummern und Buchhaltung stimmen.
 */
public class TanzshopDataCreator implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	@Override
	public Void execute() {
		// Only the first two persons are suppliers and the other three are customers; a null first
		// name makes the person a company.
		Person shoeSupplier = person("Tanzschuh AG", null, "Industriestrasse 5", "6300", "Zug", false, true);
		person("Ballett Textil GmbH", null, "Webereiweg 2", "9000", "St. Gallen", false, true);
		Person anna = person("Meier", "Anna", "Seestrasse 12", "8002", "Zürich", true, false);
		Person school = person("Tanzschule Rhythmus GmbH", null, "Bahnhofplatz 3", "3011", "Bern", true, false);
		person("Keller", "Marco", "Rosenweg 8", "4051", "Basel", true, false);

		// The variants come back ordered by variant, so index 0 is size 37 and index 1 is size 38.
		List<Article> shoes = article(ArticleBase.ArticleType.article, "Latein-Tanzschuh Damen", "129.00", "64.00", "37", "38", "39");
		Article ballet = article(ArticleBase.ArticleType.article, "Ballettschläppchen Leder", "29.90", "12.00").get(0);
		Article brush = article(ArticleBase.ArticleType.article, "Schuhbürste Wildleder", "9.50", "3.20").get(0);
		// A service gets no stock handling and a null purchase price.
		Article fitting = article(ArticleBase.ArticleType.service, "Schuhanpassung", "25.00", null).get(0);

		Purchase purchase = new Purchase();
		purchase.init(shoeSupplier);
		// Saved closed, so the goods are booked into the stock at once.
		purchase.status = Purchase.PurchaseStatus.closed;
		purchase.toStock = Settings.get().rootStock;
		for (Article shoe : shoes) {
			// Six pairs of each of the three sizes, eighteen in all.
			purchasePosition(purchase, shoe, 6);
		}
		purchasePosition(purchase, ballet, 10);
		purchasePosition(purchase, brush, 20);
		new PurchaseEditor.PurchaseEditorTransaction(purchase).execute();

		// sale() closes a direct sale at once; the account picked for the payment type is passed
		// to the transaction separately.
		Sale receipt = sale(anna, Sale.SaleType.direct, Person.PaymentType.checkout);
		salePosition(receipt, shoes.get(1), 1);
		salePosition(receipt, brush, 1);
		salePosition(receipt, fitting, 1);
		new DirectSaleTransaction(receipt, receipt.account.selectedValue).execute();

		// A delivery sale stays open, so its positions count as reserved quantity until it is
		// closed.
		Sale order = sale(school, Sale.SaleType.delivery, Person.PaymentType.invoice);
		salePosition(order, ballet, 4);
		salePosition(order, shoes.get(0), 2);
		new SaleCreator.SaleCreatorTransaction(order).execute();
		return null;
	}

	private Person person(String name, String firstName, String street, String zip, String city, boolean customer, boolean supplier) {
		Person person = new Person();
		// Each person draws its own number from the person numbering.
		person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
		person.isCompany = firstName == null;
		person.name = name;
		person.firstName = firstName;
		// The address name becomes "Anna Meier" for a person and just the name for a company.
		person.address.names = firstName != null ? firstName + " " + name : name;
		person.address.street = street;
		person.address.zip = zip;
		person.address.city = city;
		person.address.country = "CH";
		person.isCustomer = customer;
		person.isSupplier = supplier;
		return new SaveDboTransaction<>(person).execute();
	}

	/**
	 * One article base with an article for each variant, or one article without variants.
	 */
	private List<Article> article(ArticleBase.ArticleType type, String name, String price, String purchasePrice, String... variants) {
		ArticleView articleView = new ArticleView();
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = type;
		articleBase.articleUnit = ArticleUnit.piece();
		// Stocked articles are kept by quantity and booked on the article accounts; services are
		// not stocked and use the service accounts.
		articleBase.stockHandling = type == ArticleBase.ArticleType.article ? ArticleBase.StockHandling.qty : ArticleBase.StockHandling.none;
		articleBase.accountRevenue = type == ArticleBase.ArticleType.article ? Account.get().revenueArticle : Account.get().revenueService;
		articleBase.accountExpense = type == ArticleBase.ArticleType.article ? Account.get().expenseArticle : Account.get().expenseService;
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		articleView.articleBase = articleBase;

		// One number is drawn for the base and shared by all of its variants.
		String number = new NextNumberTransaction(Numbering.NumberType.article).execute();
		// Without variants the loop runs once with a null variant, which gives a single article.
		for (String variant : variants.length > 0 ? variants : new String[] { null }) {
			Article article = new Article();
			article.articleBase = articleBase;
			article.number = number;
			article.name = name;
			article.variant = variant;
			// Prices are parsed from text, so "129.00" stays exact with two decimals.
			article.price = new BigDecimal(price);
			article.purchasePrice = purchasePrice != null ? new BigDecimal(purchasePrice) : null;
			articleView.articles.add(article);
		}
		// Only the base id of the returned view is used, to read the stored articles with their
		// new ids.
		Integer baseId = new SaveArticleWithVariantsTransaction(articleView).execute().articleBaseId;
		return find(Article.class, By.field(Article.$.articleBase, read(ArticleBase.class, baseId)).order(Article.$.variant));
	}

	private void purchasePosition(Purchase purchase, Article article, int qty) {
		PurchasePosition position = new PurchasePosition();
		position.purchase = purchase;
		position.setArticle(article, BigDecimal.valueOf(qty));
		// A purchase position is priced at the article's purchase price.
		position.price = article.purchasePrice;
		BusinessPosition.addPosition(purchase.positions, position);
	}

	private Sale sale(Person customer, Sale.SaleType saleType, Person.PaymentType paymentType) {
		Sale sale = new Sale();
		sale.init(customer);
		sale.saleType = saleType;
		// Only direct sales start closed; delivery sales start open.
		sale.status = saleType == Sale.SaleType.direct ? Sale.SaleStatus.closed : Sale.SaleStatus.open;
		sale.paymentType = paymentType;
		sale.account = Sale.getAccountSelection(paymentType);
		sale.address = customer.address.toLine();
		return sale;
	}

	private void salePosition(Sale sale, Article article, int qty) {
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.setArticle(article, BigDecimal.valueOf(qty));
		BusinessPosition.addPosition(sale.positions, position);
	}
}

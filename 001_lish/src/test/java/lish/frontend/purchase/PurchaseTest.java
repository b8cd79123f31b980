/*
 * Covers suppliers, purchases, intakes and order proposals through the web client, and provides
 * static helpers that build suppliers, articles and purchases directly through backend
 * transactions; other test classes reuse these helpers. A purchase saved as open gets an intake
 * whose positions follow the purchase's positions, while a draft gets no intake until it is
 * ordered. The static block turns on dev mode and points the "files" property at a fresh temporary
 * directory before any test runs.
 */
package lish.frontend.purchase;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.math.BigDecimal;
import java.util.List;

import lish.LisheaneTest;
import lish.WebClient;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.backend.document.SaveDboTransaction;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class PurchaseTest extends LisheaneTest {
	/**
	 * Created in this field initialiser, which runs before the static block below, so the path
	 * exists when it is handed on as "files".
	 */
	static final Path FILES = tempDirectory();
	static {
		// the purchase menu needs the role "purchase": dev mode's Dev user has every role
		System.setProperty("MjDevMode", "true");
		System.setProperty("files", FILES.toString());
	}

	@Test
	public void supplierListAndNewSupplier() {
		WebClient client = client().open("/suppliers");
		client.click("Neuer Lieferant").set("Name", "Sägerei Moser").click("Ok");
		assertTrue(client.open("/suppliers").output().contains("Sägerei Moser"));
		// Found by a search term, then checked for the supplier flag that the new-supplier action
		// sets.
		Person supplier = Backend.find(Person.class, By.search("Moser")).get(0);
		assertTrue(supplier.isSupplier);
	}

	@Test
	public void newAndEditedPurchase() {
		supplier("Holzbau AG");
		// Purchase price 10.00 and no minimum quantity, so the sale price becomes 11.00.
		Article article = article("Brett", "10.00", null);
		WebClient client = client().open("/purchases").click("Einkauf erfassen");
		// The supplier field takes only part of the name, as a user would type it.
		client.set("Lieferant", "Holzbau").set("Artikelnr.", article.number).set("Menge", "5").click("Ok");

		Purchase purchase = purchaseOf(article);
		assertEquals(Purchase.PurchaseStatus.open, purchase.status);
		// 5 × 10.00 = 50.
		assertEquals(0, new BigDecimal("50").compareTo(purchase.value));
		// saved open, the purchase gets its intake at once
		assertEquals(0, new BigDecimal(5).compareTo(intakeOf(purchase).positions.get(0).qty));
		// the intake page captions the ordered quantity and the position's number
		client.open("/intake/" + intakeOf(purchase).id);
		assertFalse(client.ids("Bestellt").isEmpty());
		assertFalse(client.ids("Pos.").isEmpty());
		// its supplier links to the supplier's page
		assertTrue(client.output().contains("/supplier/" + purchase.supplier.id));

		// The change to 7 must reach both the purchase and its intake.
		client.open("/purchase/" + purchase.id).click("Einkauf bearbeiten").set("Menge", "7").click("Ok");
		assertEquals(0, new BigDecimal(7).compareTo(Backend.read(Purchase.class, purchase.id).positions.get(0).qty));
		assertEquals(0, new BigDecimal(7).compareTo(intakeOf(purchase).positions.get(0).qty));
	}

	@Test
	public void orderProposalFromArticleList() {
		Person supplier = supplier("Schrauben GmbH");
		// Minimum quantity 100 at 0.10 each.
		Article article = article("Schraube", "0.10", new BigDecimal(100));
		// 30 already ordered: 0 reserved - 0 on stock - 30 ordered is less than the minimum of 100
		purchase(supplier, article, 30, Purchase.PurchaseStatus.open);

		// The first row of the article list is selected before "Einkaufen" is clicked.
		WebClient client = client().open("/articles").select(0).click("Einkaufen");
		// The proposal fills the quantity field with 100.
		assertEquals("100", client.find(m -> "Menge".equals(m.get("caption"))).get(0).get("value"));
	}

	@Test
	public void confirmationPdfAndCancel() throws IOException {
		Person supplier = supplier("Leim AG");
		Article article = article("Leim", "4.50", null);
		// Saved as a draft, so no intake exists yet.
		Purchase purchase = purchase(supplier, article, 3, Purchase.PurchaseStatus.draft);
		assertTrue(Backend.find(Intake.class, By.field(Intake.$.purchase, purchase)).isEmpty());

		WebClient client = client().open("/purchase/" + purchase.id);
		// A draft offers exactly one delete action.
		assertEquals(1, client.ids("Löschen").size());
		// Ordering switches the purchase to open and creates its intake, which starts as open.
		client.click("Bestellen").click("Ok");
		assertEquals(Purchase.PurchaseStatus.open, Backend.read(Purchase.class, purchase.id).status);
		Intake intake = intakeOf(purchase);
		assertEquals(Intake.IntakeStatus.open, intake.status);

		client.open("/purchase/" + purchase.id).click("PDF");
		// The PDF is looked up in the purchase's directory by a file name that ends with the
		// purchase number.
		File[] pdfs = purchase.getDirectory(false).get().listFiles((dir, name) -> name.endsWith(purchase.number + ".pdf"));
		// A PDF file starts with the bytes %PDF.
		assertTrue(new String(Files.readAllBytes(pdfs[0].toPath()), 0, 5).startsWith("%PDF"));

		// Cancelling the purchase also cancels its intake.
		client.open("/purchase/" + purchase.id).click("Stornieren");
		assertEquals(Purchase.PurchaseStatus.cancelled, Backend.read(Purchase.class, purchase.id).status);
		assertEquals(Intake.IntakeStatus.cancelled, Backend.read(Intake.class, intake.id).status);
	}

	@Test
	public void draftOrderedWithANewPosition() {
		Person supplier = supplier("Nagel AG");
		// The draft starts with a single position of 100 at 0.05.
		Purchase purchase = purchase(supplier, article("Nagel", "0.05", null), 100, Purchase.PurchaseStatus.draft);

		// as the editor saves the draft switched to open with one more position
		purchase = Backend.read(Purchase.class, purchase.id);
		purchase.status = Purchase.PurchaseStatus.open;
		PurchasePosition position = new PurchasePosition();
		position.purchase = purchase;
		position.setArticle(article("Dübel", "0.10", null), BigDecimal.TEN);
		BusinessPosition.addPosition(purchase.positions, position);
		// Saving through the editor transaction must give the intake both positions, the original
		// one and the added one.
		Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
		assertEquals(2, intakeOf(purchase).positions.size());
	}

	@Test
	public void intakeWithoutPurchase() {
		Article article = article("Kiste", "2.00", null);
		// The intake is started from the intake list, with no purchase behind it.
		WebClient client = client().open("/intakes").click("Wareneingang");
		// the only stock
		client.choose("Lager", "Lager").set("Artikelnr.", article.number).set("Menge", "5").click("Ok");

		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, article));
		// The new article's stock quantity is exactly the 5 taken in, and its stock transaction
		// has the intake type.
		assertEquals(0, new BigDecimal(5).compareTo(stockQtys.get(0).qty));
		assertEquals(StockTrxType.intake, Backend.find(StockTrx.class, By.field(StockTrx.$.toArticle, article)).get(0).type);
	}

	//

	static Path tempDirectory() {
		// Wraps the checked IOException so that a static field initialiser can call this helper.
		try {
			return Files.createTempDirectory("files");
		} catch (IOException x) {
			throw new UncheckedIOException(x);
		}
	}

	/**
	 * A new client on each call, logged in as the dev user.
	 */
	public static WebClient client() {
		return new WebClient().login("Dev", "1234");
	}

	/**
	 * A company supplier with only a name and a country, stored with the next person number.
	 */
	public static Person supplier(String name) {
		Person person = new Person();
		person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
		person.isCompany = true;
		person.name = name;
		person.address.names = name;
		person.address.country = "CH";
		person.isSupplier = true;
		return Backend.execute(new SaveDboTransaction<>(person));
	}

	/**
	 * The article base takes the default accounts and VAT settings and handles stock by quantity;
	 * a null minQty means no minimum.
	 */
	public static Article article(String name, String purchasePrice, BigDecimal minQty) {
		ArticleBase articleBase = new ArticleBase();
		articleBase.type = ArticleBase.ArticleType.article;
		articleBase.articleUnit = ArticleUnit.piece();
		articleBase.stockHandling = ArticleBase.StockHandling.qty;
		articleBase.accountRevenue = Account.get().revenueArticle;
		articleBase.accountExpense = Account.get().expenseArticle;
		articleBase.vatType = Settings.get().defaultVatType;
		articleBase.vat = Settings.get().defaultVat;
		articleBase.minQty = minQty;
		return article(articleBase, name, purchasePrice);
	}

	/**
	 * Saves one article as a single-variant article view and reads it back through its base, so
	 * the returned article carries its stored id.
	 */
	public static Article article(ArticleBase articleBase, String name, String purchasePrice) {
		ArticleView articleView = new ArticleView();
		articleView.articleBase = articleBase;
		Article article = new Article();
		article.articleBase = articleBase;
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.name = name;
		// The sale price is the purchase price plus one; for example, "0.30" gives 1.30.
		article.price = new BigDecimal(purchasePrice).add(BigDecimal.ONE);
		article.purchasePrice = new BigDecimal(purchasePrice);
		articleView.articles.add(article);
		// The transaction yields the id of the stored base, and the article is then found through
		// that base.
		Integer baseId = Backend.execute(new SaveArticleWithVariantsTransaction(articleView)).articleBaseId;
		return Backend.find(Article.class, By.field(Article.$.articleBase, Backend.read(ArticleBase.class, baseId))).get(0);
	}

	/**
	 * A purchase stored as the purchase editor stores it.
	 */
	public static Purchase purchase(Person supplier, Article article, int qty, Purchase.PurchaseStatus status) {
		// The single position is priced at the article's purchase price and goes to the root
		// stock; the status passed in decides whether saving creates an intake.
		Purchase purchase = new Purchase();
		purchase.init(supplier);
		// as the editor takes it on choosing the supplier
		purchase.address = supplier.address.toLine();
		purchase.status = status;
		purchase.toStock = Settings.get().rootStock;
		PurchasePosition position = new PurchasePosition();
		position.purchase = purchase;
		position.setArticle(article, BigDecimal.valueOf(qty));
		position.price = article.purchasePrice;
		BusinessPosition.addPosition(purchase.positions, position);
		return Backend.execute(new PurchaseEditor.PurchaseEditorTransaction(purchase));
	}

	/**
	 * Returns the purchase of the first position found for the article, so each article is
	 * expected to be in one purchase only.
	 */
	static Purchase purchaseOf(Article article) {
		return Backend.find(PurchasePosition.class, By.field(PurchasePosition.$.article, article)).get(0).purchase;
	}

	/**
	 * The first intake linked to the purchase.
	 */
	public static Intake intakeOf(Purchase purchase) {
		return Backend.find(Intake.class, By.field(Intake.$.purchase, purchase)).get(0);
	}
}

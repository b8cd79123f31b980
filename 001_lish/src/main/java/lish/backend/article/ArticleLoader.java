/*
 * Builds ArticleView rows with stock figures in one of three ways, chosen by the constructor: for
 * one article by id, for the active articles matching a search text, or for the articles passing a
 * filter of the article list. execute first loads the articles and then runs four grouped SQL
 * sums, each collected into a map from article id to quantity. Finally it copies every article
 * into a view and looks up its four quantities in those maps. An article with no row in a sum
 * keeps null there, not zero.
 */
package lish.backend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.frontend.article.ArticleTablePage;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Lädt Artikel als ArticleView samt Mengen: einen Artikel über seine id, die aktiven Artikel zu
 * einem Suchtext oder die Artikel zu einem Filter der Artikelliste.
 * <ul>
 * <li>qty: an Lager, ohne Rüstlager</li>
 * <li>qtySum: an Lager, mit Rüstlager</li>
 * <li>qtyReserved: auf offenen Verkäufen</li>
 * <li>qtyPurchaseOpen: bestellt und noch nicht eingegangen</li>
 * </ul>
 */
@Isolation(Isolation.Level.READ_COMMITTED)
public class ArticleLoader implements Transaction<List<ArticleView>> {
	private static final long serialVersionUID = 1L;

	/**
	 * Each public constructor sets at most one of these three; loadArticles checks the id first,
	 * then whether a filter is present, and otherwise uses the query.
	 */
	private final Integer articleId;
	private final String query;
	private final ArticleTablePage.ArticleFilter filter;

	public ArticleLoader(Integer articleId) {
		this(articleId, null, null);
	}

	public ArticleLoader(String query) {
		this(null, query, null);
	}

	public ArticleLoader(ArticleTablePage.ArticleFilter filter) {
		this(null, null, filter);
	}

	private ArticleLoader(Integer articleId, String query, ArticleTablePage.ArticleFilter filter) {
		this.articleId = articleId;
		this.query = query;
		this.filter = filter;
	}

	@Override
	public List<ArticleView> execute() {
		List<Article> articles = loadArticles();

		// The $(...) helpers render the model's tables, columns and enum values into the SQL text.
		// This sum joins each stock row to its stock and leaves out stocks of type picking.
		Map<Integer, BigDecimal> qty = loadQtys("SELECT sq." + $(StockQty.$.article) + " AS " + $(ArticleQty.$.articleId) + ", SUM(sq." + $(StockQty.$.qty) + ") AS " + $(ArticleQty.$.qty) + " FROM " + $(StockQty.class) + " sq, " + $(Stock.class)
				+ " s WHERE sq." + $(StockQty.$.stock) + " = s.id AND s." + $(Stock.$.type) + " <> " + $(Stock.StockType.picking) + " GROUP BY sq." + $(StockQty.$.article));
		// The same sum over all stocks with picking included, so the two figures differ exactly by
		// what lies in picking stocks.
		Map<Integer, BigDecimal> qtySum = loadQtys("SELECT " + $(StockQty.$.article) + " AS " + $(ArticleQty.$.articleId) + ", SUM(" + $(StockQty.$.qty) + ") AS " + $(ArticleQty.$.qty) + " FROM " + $(StockQty.class) + " GROUP BY " + $(StockQty.$.article));
		// Adds up the quantity of positions whose sale has status open.
		Map<Integer, BigDecimal> qtyReserved = loadQtys("SELECT sp." + $(SalePosition.$.article) + " AS " + $(ArticleQty.$.articleId) + ", SUM(sp." + $(SalePosition.$.qty) + ") AS " + $(ArticleQty.$.qty) + " FROM " + $(SalePosition.class) + " sp, " + $(Sale.class)
				+ " s WHERE sp." + $(SalePosition.$.sale) + " = s.id AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open) + " GROUP BY sp." + $(SalePosition.$.article));
		// ordered quantity of open or partly received purchases less what closed intakes took in
		Map<Integer, BigDecimal> qtyPurchaseOpen = loadQtys("SELECT pp." + $(PurchasePosition.$.article) + " AS " + $(ArticleQty.$.articleId) + ", SUM(pp." + $(PurchasePosition.$.qty) + " - COALESCE((SELECT SUM(ip." + $(IntakePosition.$.qty) + ") FROM "
				+ $(IntakePosition.class) + " ip, " + $(Intake.class) + " i WHERE ip." + $(IntakePosition.$.purchasePosition) + " = pp.id AND ip." + $(IntakePosition.$.intake) + " = i.id AND i." + $(Intake.$.status) + " = " + $(Intake.IntakeStatus.closed)
				+ "), 0)) AS " + $(ArticleQty.$.qty) + " FROM " + $(PurchasePosition.class) + " pp, " + $(Purchase.class) + " p WHERE pp." + $(PurchasePosition.$.purchase) + " = p.id AND p." + $(Purchase.$.status) + " IN (" + $(Purchase.PurchaseStatus.open) + ", " + $(Purchase.PurchaseStatus.partly)
				+ ") GROUP BY pp." + $(PurchasePosition.$.article));

		List<ArticleView> result = new ArrayList<>();
		for (Article article : articles) {
			ArticleView view = view(article);
			// Map.get yields null for articles without stock rows, open sales or open purchases.
			// For qtyPurchaseOpen, a position ordering 10 with closed intakes of 4 adds 6, and a
			// position without a closed intake counts in full because COALESCE turns the missing
			// sum into 0.
			view.qty = qty.get(article.id);
			view.qtySum = qtySum.get(article.id);
			view.qtyReserved = qtyReserved.get(article.id);
			view.qtyPurchaseOpen = qtyPurchaseOpen.get(article.id);
			result.add(view);
		}
		return result;
	}

	private List<Article> loadArticles() {
		if (articleId != null) {
			// An unknown id yields an empty list rather than null.
			Article article = read(Article.class, articleId);
			return article != null ? List.of(article) : List.of();
		} else if (filter == null) {
			// Without a search text nothing is returned, not all articles.
			if (StringUtils.isEmpty(query)) {
				return List.of();
			}
			// The text is trimmed and wrapped in wildcards, so " 42 " becomes "*42*" and matches
			// anywhere in number, name or variant; only active articles are found, ordered by
			// number.
			String search = "*" + query.trim() + "*";
			return find(Article.class, By.search(search, Article.$.number, Article.$.name, Article.$.variant).and(By.field(Article.$.active, true)).order(Article.$.number));
		} else {
			// The filter is applied in memory over all articles in number order, which is also the
			// order of the result.
			List<Article> articles = find(Article.class, By.ALL.order(Article.$.number));
			List<Article> result = new ArrayList<>();
			for (Article article : articles) {
				ArticleBase articleBase = article.articleBase;
				// A null showInactive counts as false, so inactive articles are skipped unless it
				// is explicitly true.
				if (!Boolean.TRUE.equals(filter.showInactive) && !Boolean.TRUE.equals(article.active)) continue;
				// Group and brand are compared by id; a null filter field lets every article
				// through.
				if (filter.articleGroup != null && !EqualsHelper.equalsById(filter.articleGroup, articleBase.articleGroup)) continue;
				if (filter.articleBrand != null && !EqualsHelper.equalsById(filter.articleBrand, articleBase.articleBrand)) continue;
				// Variants are articles of the same base with the same name; only the first is shown.
				if (Boolean.TRUE.equals(filter.hideVariants) && result.stream().anyMatch(a -> a.articleBase.id.equals(articleBase.id) && Objects.equals(a.name, article.name))) continue;
				result.add(article);
			}
			return result;
		}
	}

	private Map<Integer, BigDecimal> loadQtys(String sql) {
		Map<Integer, BigDecimal> qtys = new HashMap<>();
		// Rows map onto ArticleQty through the column aliases, with no row limit; GROUP BY gives
		// each article one row, so no map entry is overwritten.
		for (ArticleQty articleQty : sqlRepository().find(ArticleQty.class, sql, Integer.MAX_VALUE)) {
			qtys.put(articleQty.articleId, articleQty.qty);
		}
		return qtys;
	}

	private static ArticleView view(Article article) {
		ArticleBase articleBase = article.articleBase;
		ArticleView view = new ArticleView();
		view.articleBaseId = articleBase.id;
		view.articleId = article.id;
		view.active = article.active;
		view.type = articleBase.type;
		view.number = article.number;
		view.barcode = article.barcode;
		view.name = article.name;
		view.variant = article.variant;
		// The dimensions are copied into the view's own object rather than shared with the
		// article.
		CloneHelper.deepCopy(article.articleDimensions, view.articleDimensions);
		view.weight = article.weight;
		view.volume = article.volume;
		view.articleGroup = articleBase.articleGroup;
		view.salesCategory = articleBase.salesCategory;
		view.stockHandling = articleBase.stockHandling;
		view.serialNumberHandling = articleBase.serialNumberHandling;
		view.minimalQty = articleBase.minQty;
		view.articleUnit = articleBase.articleUnit;
		// partQty is set only for package articles.
		if (article.isPackage()) {
			view.partQty = article.getPackagePart().qty;
		}
		view.uvp = article.uvp;
		view.price = article.price;
		view.purchasePrice = article.purchasePrice;
		view.costPrice = article.costPrice;
		view.lastUpdate = article.lastUpdate;
		return view;
	}

	/**
	 * Row type of the quantity queries; its field names serve as the SQL aliases, so renaming a
	 * field changes the queries along with it.
	 */
	public static class ArticleQty {
		public static final ArticleQty $ = Keys.of(ArticleQty.class);

		public Integer articleId;
		public BigDecimal qty;
	}
}

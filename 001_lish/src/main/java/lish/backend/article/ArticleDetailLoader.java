/*
 * Gathers what the article detail view shows in one read-committed transaction: monthly sold
 * quantities, the latest sale and purchase documents that contain the article, its stock
 * quantities and the article record. execute fills the view field by field from helper queries.
 * loadDocuments serves both sales and purchases by taking its columns and status values from the
 * key object it is given. The $ calls put table and column names into hand-built SQL, and the ?
 * markers are bound in list order.
 */
package lish.backend.article;

import java.time.LocalDate;
import java.util.List;

import lish.backend.stock.StockQtyViewLoader;
import lish.model.article.Article;
import lish.model.article.ArticleDetailView;
import lish.model.article.ArticleDetailView.ArticeDetailDocument;
import lish.model.article.ArticleDetailView.ArticeDetailSaleMonthly;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.SalePosition;

import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;

@Isolation(Isolation.Level.READ_COMMITTED)
public class ArticleDetailLoader implements Transaction<ArticleDetailView> {

	private static final long serialVersionUID = 1L;

	/**
	 * Only its articleId is used, both as the filter in every query and to read the article.
	 */
	private final ArticleView article;
	
	public ArticleDetailLoader(ArticleView article) {
		this.article = article;
	}

	@Override
	public ArticleDetailView execute() {
		ArticleDetailView detailView = new ArticleDetailView();
		
		detailView.monthlySales = loadSales();
		detailView.sales = loadDocuments(Sale.$);
		detailView.purchases = loadDocuments(Purchase.$);
		detailView.stockQtyList = new StockQtyViewLoader(article.articleId).execute();
		detailView.article = read(Article.class, article.articleId);
		
		return detailView;
	}

	private List<ArticeDetailSaleMonthly> loadSales() {
		String query = "SELECT DATE_TRUNC('month', " + $(Sale.$.date) + ") AS " + $(ArticeDetailSaleMonthly.$.month) + ", SUM(" + $(SalePosition.$.qty) + ") AS " + $(ArticeDetailSaleMonthly.$.qty) + " FROM "
				+ $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE " 
				+ $(SalePosition.$.sale) + " = s.id AND " 
				+ $(Sale.$.status) + " <> ? AND " + $(Sale.$.status) + " <> ? AND "
				+ $(SalePosition.$.article) + " = ? AND s." + $(Sale.$.date) + " >= ? GROUP BY DATE_TRUNC('month', " + $(Sale.$.date) + ")" 
				+ " ORDER BY 1 DESC, 2 DESC LIMIT 12";
		// Start of the sales window: thirteen months back, then moved to day 1 so that month is
		// counted whole.
		LocalDate date = LocalDate.now().minusMonths(13).withDayOfMonth(1); 
		// Bound in query order: the two excluded statuses, then the article id, then the start
		// date.
		List<Object> parameters = List.of(SaleStatus.draft, SaleStatus.cancelled, article.articleId, date);
		return sqlRepository().find(ArticeDetailSaleMonthly.class, query, 12, parameters.toArray());
	}
	
	/**
	 * keys is the property key object of Sale or Purchase, and its position, person and date keys
	 * name the joined tables and columns, so one query text fits both kinds.
	 */
	private List<ArticeDetailDocument> loadDocuments(BusinessDocument<?, ?> keys) {
		BusinessPosition position = keys.getPositionKeys();
		PersonView person = keys.getPerson();
		Object status = keys instanceof Sale ? Sale.$.status : Purchase.$.status;
		String query = "SELECT p.id, " + $(keys.date) + " AS " + $(ArticeDetailDocument.$.date) + ", "
			+ $(position.qty) + " AS " + $(ArticeDetailDocument.$.qty) + ", "
			+ $(Person.$.isCompany) + " AS " + $(ArticeDetailDocument.$.isCompany) + ", " 
			+ $(Person.$.name) + " AS " + $(ArticeDetailDocument.$.name) + ", "
			+ $(Person.$.firstName) + " AS " + $(ArticeDetailDocument.$.firstName) + ", "
			+ "p." + $(status) + " AS " + (keys instanceof Sale ? $(ArticeDetailDocument.$.saleStatus) :  $(ArticeDetailDocument.$.purchaseStatus))
			+ " FROM " + $(position.getClass()) + " pp LEFT JOIN " + $(keys.getClass()) + " p ON pp." + $(position.getDocument()) + " = p.id LEFT JOIN "
			+ $(Person.class) + " pe ON p." + $(person) + " = pe.id"
			+ " WHERE p." + $(status) + " <> ? AND p." + $(status) + " <> ? AND "
			+ $(position.article) + " = ? AND p." + $(keys.date) + " >= ? ORDER BY 1 DESC";
		// Documents dated more than two years before today are left out.
		LocalDate date = LocalDate.now().minusYears(2); 
		List<Object> parameters;
		if (keys instanceof Sale) {
			parameters = List.of(SaleStatus.draft, SaleStatus.cancelled, article.articleId, date);
		} else {
			parameters = List.of(PurchaseStatus.draft, PurchaseStatus.cancelled, article.articleId, date);
		}
		// At most six rows come back, highest document id first; a document holding the article in
		// several positions gives one row per position.
		return sqlRepository().find(ArticeDetailDocument.class, query, 6, parameters.toArray());
	}	

}

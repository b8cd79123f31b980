/*
 * Sums the recorded quantities of one article per stock, with one row per stock that has entries
 * for the article; stocks without entries are absent.
 */
package lish.backend.article;

import java.util.List;

import lish.model.article.ArticleQtyView;
import lish.model.document.BusinessPosition;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;

public class ArticleQtyLoader implements Transaction<List<ArticleQtyView>> {
	private static final long serialVersionUID = 1L;
	
	private final Integer articleId;
	
	public ArticleQtyLoader(BusinessPosition.PositionArticle article) {
		// Only the id is kept, and it is bound to the single ? marker.
		this.articleId = article.id;
	}
	
	@Override
	public List<ArticleQtyView> execute() {
		String select = "SELECT " + $(StockQty.$.stock) + ", SUM(sq." + $(StockQty.$.qty) + ") as " 
					+ $(ArticleQtyView.$.qty) 
					+ " FROM " + $(StockQty.class) + " sq WHERE sq." + $(StockQty.$.article)
					+ " = ? GROUP BY " + $(StockQty.$.stock);
		return sqlRepository().find(ArticleQtyView.class, select, 10_000, articleId);
	}

}

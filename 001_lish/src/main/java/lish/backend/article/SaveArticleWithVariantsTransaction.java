package lish.backend.article;

import java.util.Objects;

import lish.backend.stock.StockTrxTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrxType;

import org.minimalj.model.ViewUtils;
import org.minimalj.transaction.Transaction;

/**
 * Speichert die Artikelbasis und alle ihre Artikel (Varianten) und gibt die Sicht auf den ersten
 * Artikel zurück.
 */
public record SaveArticleWithVariantsTransaction(ArticleView articleView) implements Transaction<ArticleView> {
	private static final long serialVersionUID = 1L;

	public SaveArticleWithVariantsTransaction {
		Objects.requireNonNull(articleView);
	}

	@Override
	public ArticleView execute() {
		articleView.copyValuesFromPrototypes();

		ArticleBase articleBase = articleView.articleBase;
		if (articleBase.id == null) {
			articleBase.id = (Integer) insert(articleBase);
		} else {
			update(articleBase);
		}

		Integer firstArticleId = null;
		for (Article article : articleView.articles) {
			article.articleBase = articleBase;
			// New articles carry negative temporary ids from the editor.
			if (article.id == null || article.id < 0) {
				article.id = null;
				article.id = (Integer) insert(article);
				// Initial stock is booked only for new articles; updates never book stock.
				bookStockQty(article);
			} else {
				update(article);
			}
			if (firstArticleId == null) {
				firstArticleId = article.id;
			}
		}
		// The view of the first article in list order is returned. This requires at least one
		// article.
		return new ArticleLoader(firstArticleId).execute().get(0);
	}

	// the initial stock per place of a new article, its rows carry the placeholder article -1
	private void bookStockQty(Article article) {
		if (article.stockQty == null || article.stockQty.stockQtys == null) {
			return;
		}
		for (StockQty stockQty : article.stockQty.stockQtys) {
			// Rows without a place and rows with zero quantity book nothing.
			if (stockQty.stock != null && stockQty.qty != null && stockQty.qty.signum() != 0) {
				StockTrxTransaction transaction = new StockTrxTransaction();
				transaction.type = StockTrxType.intake;
				transaction.toArticle = ViewUtils.view(article, new Article.ArticleRef());
				transaction.toQty = stockQty.qty;
				transaction.toStock = stockQty.stock;
				transaction.execute();
			}
		}
	}
}

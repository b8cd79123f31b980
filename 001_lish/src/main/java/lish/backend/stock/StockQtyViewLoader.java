/*
 * Builds one display row for each stored stock quantity of an article, ordered by stock, with
 * quantity, charge id, the names of stock and place and the article's unit. The article is read
 * once before the loop instead of once per row.
 */
package lish.backend.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.article.Article;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Die Lagermengen eines Artikels, je Lagerplatz und Charge eine, mit den Namen von Lager und Platz.
 */
public record StockQtyViewLoader(Integer articleId) implements Transaction<List<StockQtyView>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<StockQtyView> execute() {
		Article article = read(Article.class, articleId);
		List<StockQtyView> result = new ArrayList<>();
		for (StockQty stockQty : find(StockQty.class, By.field(StockQty.$.article.id, articleId).order(StockQty.$.stock))) {
			StockQtyView view = new StockQtyView();
			view.id = stockQty.id;
			view.qty = stockQty.qty;
			view.chargeId = stockQty.articleCharge != null ? stockQty.articleCharge.id : null;
			Stock.StockRef stock = stockQty.getStock();
			// If getStock yields nothing or the row's own stock, that stock is shown as the stock
			// with no place; otherwise getStock's name is the stock and the row's stock becomes
			// the place.
			if (stock == null || stock.id.equals(stockQty.stock.id)) {
				view.stockName = stockQty.stock.name;
			} else {
				view.stockName = stock.name;
				view.stockPlaceName = stockQty.stock.name;
			}
			view.articleUnit = article != null ? article.articleBase.articleUnit : null;
			result.add(view);
		}
		return result;
	}
}

/*
 * Shows the stock quantities of one article that belong to a charge, with the charge, the stock
 * and the quantity as columns.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.ArticleView;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

/**
 * The charges of an article that are on stock, with place and quantity.
 */
public class ChargeTablePage extends TablePage<StockQty> {

	private final ArticleView article;

	public ChargeTablePage(ArticleView article) {
		this.article = article;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { StockQty.$.articleCharge.charge, StockQty.$.stock.getStock(), StockQty.$.stock, StockQty.$.qty };
	}

	@Override
	protected List<StockQty> load() {
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.articleId).order(StockQty.$.articleCharge).order(StockQty.$.stock));
		// The query sorts by charge and then by stock. The null check runs before isCharge, so
		// rows without any charge are dropped instead of failing.
		return stockQtys.stream().filter(sq -> sq.articleCharge != null && sq.articleCharge.isCharge()).toList();
	}

}

/*
 * Lists the stock quantities of one article that carry a serial number, with the serial number and
 * the stock place as columns.
 */
package lish.frontend.article;

import java.util.List;

import lish.model.article.ArticleView;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

/**
 * The serial numbers of an article that are on stock, with their place.
 */
public class SerialNumberTablePage extends TablePage<StockQty> {

	private final ArticleView article;

	public SerialNumberTablePage(ArticleView article) {
		this.article = article;
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { StockQty.$.articleCharge.serialNumber, StockQty.$.stock.getStock(), StockQty.$.stock };
	}

	@Override
	protected List<StockQty> load() {
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.articleId).order(StockQty.$.stock));
		// The query orders by stock only. Rows without a charge, or whose charge is not a serial
		// number, are dropped afterwards; the null check comes first.
		return stockQtys.stream().filter(sq -> sq.articleCharge != null && sq.articleCharge.isSerialNumber()).toList();
	}

}

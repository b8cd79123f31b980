/*
 * Lists the serial numbers of the charges held in stock quantities of one article, by joining the
 * charge and stock quantity tables in one SQL query.
 */
package lish.backend.document;

import java.util.List;

import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.transaction.Transaction;

public record SerialNumbersLoader(Integer articleId, Stock.StockRef stock) implements Transaction<List<String>> {
	private static final long serialVersionUID = 1L;

	@Override
	public List<String> execute() {
		String query = "SELECT " + $(ArticleCharge.$.serialNumber) + " FROM " + $(ArticleCharge.class) + " c, " + $(StockQty.class) + " sq WHERE sq." + $(StockQty.$.articleCharge) + " = c.id AND sq." + $(StockQty.$.article) + " = ?";
		// A null stock leaves out the stock filter, so charges held in any stock are returned.
		if (stock != null) {
			query += " AND sq." + $(StockQty.$.stock) + " = ?";
			return sqlRepository().find(String.class, query, 10000, articleId, stock.id);
		} else {
			return sqlRepository().find(String.class, query, 10000, articleId);
		}
	}
}

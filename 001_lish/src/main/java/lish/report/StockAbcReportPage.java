package lish.report;

import java.util.List;

import lish.model.article.Article;
import lish.model.stock.StockQty;
import lish.report.SaleAbcReportPage.AbcItem;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.transaction.Transaction;

/**
 * ABC analysis of the stock: the articles ranked by the value of their stock at purchase price,
 * classified as in the SaleAbcReportPage.
 */
public class StockAbcReportPage extends TablePage<AbcItem> {

	@Override
	protected Object[] getColumns() {
		return AbcItem.COLUMNS;
	}

	@Override
	protected List<AbcItem> load() {
		return Backend.execute(new StockAbcLoader());
	}

	public static record StockAbcLoader() implements Transaction<List<AbcItem>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<AbcItem> execute() {
			// Articles without purchase price have no stock value and end up in C.
			String query =
					"SELECT a." + $(Article.$.number) + " AS " + $(AbcItem.$.number) + ", a." + $(Article.$.name) + " AS " + $(AbcItem.$.name) + ", a." + $(Article.$.variant) + " AS " + $(AbcItem.$.variant) + ", " +
					"SUM(sq." + $(StockQty.$.qty) + ") AS " + $(AbcItem.$.qty) + ", " +
					"SUM(sq." + $(StockQty.$.qty) + " * COALESCE(a." + $(Article.$.purchasePrice) + ", 0)) AS " + $(AbcItem.$.value) + " " +
					"FROM " + $(StockQty.class) + " sq " +
					"JOIN " + $(Article.class) + " a ON sq." + $(StockQty.$.article) + " = a.id " +
					"GROUP BY a.id, a." + $(Article.$.number) + ", a." + $(Article.$.name) + ", a." + $(Article.$.variant) + " " +
					"HAVING SUM(sq." + $(StockQty.$.qty) + ") <> 0 " +
					"ORDER BY " + $(AbcItem.$.value) + " DESC";
			// There is no period filter: this is the stock as it stands now.
			return SaleAbcReportPage.classify(sqlRepository().find(AbcItem.class, query, Integer.MAX_VALUE));
		}
	}

}

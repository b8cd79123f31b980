/*
 * Lists the sold articles of a period as an ABC table. The filter form above the table holds the
 * from and to dates, and each change reloads the page. load runs SaleAbcLoader in the backend,
 * which sums quantity and value per article over the period's sales and hands the rows, highest
 * value first, to classify. classify is static and public so that the stock ABC report ranks its
 * own rows the same way, sharing AbcItem and its columns.
 */
package lish.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.transaction.Transaction;

/**
 * ABC analysis of the sold articles: ranked by sales value in the period, the articles making up
 * the first 80% of the value are A, the next 15% B, the rest C.
 */
public class SaleAbcReportPage extends TablePage<SaleAbcReportPage.AbcItem> {

	/**
	 * One filter object for the page's lifetime: the form edits it in place and load reads its
	 * dates.
	 */
	private SaleAbcFilter filter = new SaleAbcFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<SaleAbcFilter> form = new Form<>(true, 2, 50);
		form.line(SaleAbcFilter.$.from, SaleAbcFilter.$.to);
		// Every change of a date reloads the table with the new period.
		form.setChangeListener(f -> refresh());
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return AbcItem.COLUMNS;
	}

	@Override
	protected List<AbcItem> load() {
		return Backend.execute(new SaleAbcLoader(filter.from, filter.to));
	}

	public static class SaleAbcFilter {
		public static final SaleAbcFilter $ = Keys.of(SaleAbcFilter.class);

		/**
		 * Defaults to one year back; to stays null, which leaves the period open at the end.
		 */
		public LocalDate from = LocalDate.now().minusYears(1);

		public LocalDate to;
	}

	public enum AbcClass {
		A, B, C
	}

	public static class AbcItem {
		public static final AbcItem $ = Keys.of(AbcItem.class);

		public static final Object[] COLUMNS = { $.abcClass, $.number, $.name, $.variant, $.qty, $.value, $.share, $.cumulativeShare };

		public AbcClass abcClass;

		@Size(255)
		public String number;

		@Size(255)
		@Width(250)
		public String name;

		@Size(255)
		public String variant;

		@Decimal(value = 3, minDecimals = 0)
		@Width(70)
		public BigDecimal qty;

		@Decimal(2)
		public BigDecimal value;

		@Decimal(2)
		@Width(70)
		public BigDecimal share;

		@Decimal(2)
		@Width(70)
		public BigDecimal cumulativeShare;
	}

	/**
	 * Sets share, cumulative share and class on items sorted by value, highest first. The class
	 * goes by the share of the items before, so the first item is always an A. The cumulative share
	 * adds the values, not the rounded shares, so that it ends at 100.
	 */
	public static List<AbcItem> classify(List<AbcItem> items) {
		// A null value counts as zero, both in the total and for each item.
		BigDecimal total = items.stream().map(i -> Calculation.nullAsZero(i.value)).reduce(BigDecimal.ZERO, BigDecimal::add);
		// With no positive total no share can be divided out, so the items come back with share,
		// cumulative share and class unset.
		if (total.signum() <= 0) {
			return items;
		}
		BigDecimal cumulative = BigDecimal.ZERO;
		BigDecimal before = BigDecimal.ZERO;
		for (AbcItem item : items) {
			item.share = Calculation.divide(Calculation.multiply(Calculation.nullAsZero(item.value), Calculation.HUNDRED), total);
			cumulative = cumulative.add(Calculation.nullAsZero(item.value));
			item.cumulativeShare = Calculation.divide(Calculation.multiply(cumulative, Calculation.HUNDRED), total);
			// Example with values 50, 30, 15, 5: before is 0, 50, 80 and 95, giving A, A, B and C,
			// so an item that crosses 80 is still an A.
			item.abcClass = before.compareTo(BigDecimal.valueOf(80)) < 0 ? AbcClass.A : before.compareTo(BigDecimal.valueOf(95)) < 0 ? AbcClass.B : AbcClass.C;
			before = item.cumulativeShare;
		}
		return items;
	}

	public static record SaleAbcLoader(LocalDate from, LocalDate to) implements Transaction<List<AbcItem>> {
		private static final long serialVersionUID = 1L;

		@Override
		public List<AbcItem> execute() {
			List<Object> parameters = new ArrayList<>();
			// Same sales as in the SaleReportPage: neither drafts nor cancelled ones.
			String query =
					"SELECT a." + $(Article.$.number) + " AS " + $(AbcItem.$.number) + ", a." + $(Article.$.name) + " AS " + $(AbcItem.$.name) + ", a." + $(Article.$.variant) + " AS " + $(AbcItem.$.variant) + ", " +
					"SUM(sp." + $(SalePosition.$.qty) + ") AS " + $(AbcItem.$.qty) + ", SUM(sp." + $(SalePosition.$.value) + ") AS " + $(AbcItem.$.value) + " " +
					"FROM " + $(Sale.class) + " s " +
					"JOIN " + $(SalePosition.class) + " sp ON sp." + $(SalePosition.$.sale) + " = s.id " +
					"JOIN " + $(Article.class) + " a ON sp." + $(SalePosition.$.article) + " = a.id " +
					"WHERE s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.draft) + " " +
					"AND s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.cancelled) + " ";
			// Each date adds its condition and its parameter in the same order, so the
			// placeholders and the parameters stay in step.
			if (from != null) {
				query += "AND s." + $(Sale.$.date) + " >= ? ";
				parameters.add(from);
			}
			if (to != null) {
				query += "AND s." + $(Sale.$.date) + " <= ? ";
				parameters.add(to);
			}
			// Grouping by the id keeps articles with equal number, name and variant apart; the
			// descending order is what classify needs.
			query += "GROUP BY a.id, a." + $(Article.$.number) + ", a." + $(Article.$.name) + ", a." + $(Article.$.variant) + " " +
					"ORDER BY " + $(AbcItem.$.value) + " DESC";
			// Integer.MAX_VALUE as row limit so that every article is read; a shortened list would
			// change the total and with it every share.
			return classify(sqlRepository().find(AbcItem.class, query, Integer.MAX_VALUE, parameters.toArray()));
		}
	}

}

/*
 * Lists daily sales totals in a table, each compared with the same calendar day one year earlier.
 * load runs SaleReportLoader as a backend transaction: one SQL query sums quantity, sales value
 * and purchase cost per sale date over sales that are neither draft nor cancelled, and a pass over
 * the date-descending rows fills each row's reference value. The computed columns (weekday,
 * margin, margin percent, difference, difference percent) are getters on SaleReportItem, evaluated
 * from those summed fields. The overview form edits the grouping filter, which currently offers
 * only Tag.
 */
package lish.report;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.TextStyle;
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
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.LocaleContext;

public class SaleReportPage extends TablePage<SaleReportPage.SaleReportItem> {
	
	/**
	 * The filter object is shared by the overview form and load. The form's change listener does
	 * nothing, so edits are not reloaded here.
	 */
	private SaleReportFilter filter = new SaleReportFilter();

	@Override
	protected Frontend.FormContent getOverview() {
		Form<SaleReportFilter> form = new Form<>(true, 1, 50);
		form.line(SaleReportFilter.$.grouping);
		form.setChangeListener(s -> {
			
		});
		form.setObject(filter);
		return form.getContent();
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] {
				SaleReportItem.$.getDayOfWeekName(),
				SaleReportItem.$.date,
				SaleReportItem.$.qty,
				SaleReportItem.$.value,
				SaleReportItem.$.getDb(),
				SaleReportItem.$.getDbPercent(),
				SaleReportItem.$.valueReference,
				SaleReportItem.$.getDiff(),
				SaleReportItem.$.getDiffPercent()
		};
	}

	@Override
	protected List<SaleReportItem> load() {
		return Backend.execute(new SaleReportLoader(filter));
	}
	
	public enum SaleReportGrouping {
		Tag
	}

	public static class SaleReportFilter {
		/**
		 * Keys.of gives a key object whose fields identify properties for the form line.
		 */
		public static final SaleReportFilter $ = Keys.of(SaleReportFilter.class);
		
		@NotEmpty
		public SaleReportGrouping grouping = SaleReportGrouping.Tag;
	}

	public static class SaleReportItem {
		public static final SaleReportItem $ = Keys.of(SaleReportItem.class);
		
		@Size(255)
		@Width(250)
		public String name;
		public LocalDate date;
		@Decimal(value=3, minDecimals=0)
		@Width(70)
		public BigDecimal qty;
		
		@Decimal(2)
		public BigDecimal value;

		@Decimal(2)
		public BigDecimal valueReference;
		
		@Decimal(2)
		public BigDecimal purchasePrice;

		@Decimal(2)
		public BigDecimal db;

		@Width(250)
		public String getDayOfWeekName() {
			// For the key object the method returns a method key that lists date as its
			// dependency, so the table can use it as a column.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "dayOfWeekName", date);
			}
			// The weekday name follows the current locale's full standalone form, e.g. "Monday" in
			// English.
			return date.getDayOfWeek().getDisplayName(TextStyle.FULL_STANDALONE, LocaleContext.getCurrent());
		}
		
		@Decimal(2)
		public BigDecimal getDb() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "db", value, purchasePrice);
			}
			// Margin is value minus purchase cost, e.g. 120 − 80 = 40, and null if either is
			// missing.
			return value != null && purchasePrice != null ? value.subtract(purchasePrice) : null;
		}
		
		@Decimal(2)
		@Width(70)
		public BigDecimal getDbPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "dbPercent", db, purchasePrice);
			}
			// E.g. a margin of 40 on a value of 120 gives 40 × 100 / 120.
			return Calculation.divide(Calculation.multiply(getDb(), Calculation.HUNDRED), value);
		}

		public BigDecimal getDiff() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "diff", value, valueReference);
			}
			return value != null && valueReference != null ? value.subtract(valueReference) : null;
		}
		
		@Decimal(2)
		@Width(70)
		public BigDecimal getDiffPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "diffPercent", getDiff(), value);
			}
			// With a reference of 100 and a value of 110 the difference is 10, giving 10 × 100 /
			// 100 = 10. Without a reference value the result is fixed at 100.
			if (!EmptyObjects.isEmpty(valueReference)) {
				return Calculation.divide(Calculation.multiply(getDiff(), Calculation.HUNDRED), valueReference);
			} else {
				return Calculation.HUNDRED;
			}
		}

	}
	
	public static record SaleReportLoader(SaleReportFilter filter) implements Transaction<List<SaleReportItem>> {

		@Override
		public List<SaleReportItem> execute() {
			List<Object> parameters = new ArrayList<>();
			
			// Column aliases match SaleReportItem fields so find can fill date, qty, value and
			// purchasePrice. The rows are limited to 2000 and the parameter list stays empty.
			String query =
					"SELECT s.date, " +
					"SUM(sp.qty) AS qty, SUM(sp." + $(SalePosition.$.value) + ") AS " + $(SaleReportItem.$.value) +", " +
					"SUM(sp.qty * a." + $(Article.$.purchasePrice) + ") AS " + $(SaleReportItem.$.purchasePrice) + " " +
					"FROM " + $(Sale.class) + " s " +
					"JOIN " + $(SalePosition.class) + " sp ON sp." + $(SalePosition.$.sale) + " = s.id " +
					"JOIN " + $(Article.class) + " a ON sp." + $(SalePosition.$.article) + " = a.id " +
					"WHERE s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.draft) + " " +
					"AND s." + $(Sale.$.status) + " <> " + $(Sale.SaleStatus.cancelled) + " " +
					"GROUP BY s." + $(Sale.$.date) + " " +
					"ORDER BY s." + $(Sale.$.date) + " DESC";
			
			 List<SaleReportItem> items = sqlRepository().find(SaleReportItem.class, query, 2000, parameters.toArray());
			 
			 // items are sorted by date descending: for each item find the item one year earlier
			 int i = 0;
			 // j never moves back: each later item has an earlier date, so the matching row cannot
			 // lie before j.
			 int j = 0;
			 while (i < items.size()) {
				 SaleReportItem item = items.get(i);
				 while (j < items.size()) {
					 if (items.get(j).date.plusYears(1).compareTo(item.date) <= 0) {
						 // With rows 2024-03-05 and 2023-03-05, the first row finds j=1 because
						 // 2023-03-05 plus one year equals it, and takes that row's value as
						 // reference. A row with no exact match one year earlier keeps a null
						 // reference.
						 if (items.get(j).date.plusYears(1).compareTo(item.date) == 0) {
							 item.valueReference = items.get(j).value;
						 }
						 break;
					 }
					 j++;
				 }
				 i++;
			 }
						
			return items;
		}
		
	}

}

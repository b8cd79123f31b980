package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

import lish.model.purchase.Purchase.PurchaseStatus;
import lish.model.sale.Sale.SaleStatus;
import lish.model.stock.StockQtyView;

import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.util.StringUtils;

/**
 * What the article page shows beside the article: the stock, recent sales and purchases and the
 * sold quantity per month. Read by ArticleDetailLoader.
 */
public class ArticleDetailView {

	public Article article;

	public List<StockQtyView> stockQtyList;

	public List<ArticeDetailDocument> sales;

	public List<ArticeDetailDocument> purchases;

	public List<ArticeDetailSaleMonthly> monthlySales;

	/**
	 * One sale or purchase holding the article. Only the status of its own document type is set.
	 */
	public static class ArticeDetailDocument implements Rendering {
		public static final ArticeDetailDocument $ = Keys.of(ArticeDetailDocument.class);

		public Integer id;
		public LocalDate date;
		public BigDecimal qty;
		public Boolean isCompany;
		public String name;
		public String firstName;
		public SaleStatus saleStatus;
		public PurchaseStatus purchaseStatus;

		@Override
		public CharSequence render() {
			// e.g. "17.03.2025 3 Muster AG (offen)"
			StringBuilder s = new StringBuilder();
			if (date != null) {
				// Date, quantity, names and status are each left out when missing.
				s.append(date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy")));
			}
			if (qty != null) {
				// Trailing zeros are dropped: 3.000 shows as 3, 2.500 as 2.5.
				s.append(' ').append(qty.stripTrailingZeros().toPlainString());
			}
			// Companies show by name only; a first name is added only for persons.
			if (!Boolean.TRUE.equals(isCompany) && !StringUtils.isEmpty(firstName)) {
				s.append(' ').append(firstName);
			}
			if (!StringUtils.isEmpty(name)) {
				s.append(' ').append(name);
			}
			// When both are set, the sale status wins.
			String status = saleStatus != null ? EnumUtils.getText(saleStatus) : purchaseStatus != null ? EnumUtils.getText(purchaseStatus) : null;
			if (status != null) {
				s.append(" (").append(status).append(')');
			}
			return s;
		}
	}

	/**
	 * The sold quantity of one month; month is the first day of that month.
	 */
	public static class ArticeDetailSaleMonthly {
		public static final ArticeDetailSaleMonthly $ = Keys.of(ArticeDetailSaleMonthly.class);

		public LocalDate month;
		public BigDecimal qty;

		/**
		 * month must not be null. A null qty shows as 0, and 12.000 as 12.
		 */
		public String getSumByMonth() {
			// e.g. "03.2025: 12"
			return month.format(DateTimeFormatter.ofPattern("MM.yyyy")) + ": " + (qty != null ? qty.stripTrailingZeros().toPlainString() : "0");
		}
	}
}

package lish.model.stock;

import java.math.BigDecimal;

import lish.model.article.ArticleUnit;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;

/**
 * One stock quantity of an article as the article page lists it, with the names of its stock
 * and place.
 */
public class StockQtyView implements View<StockQty> {
	public static final StockQtyView $ = Keys.of(StockQtyView.class);

	public Long id;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	public Long chargeId;

	@Size(255)
	public String stockName;

	/**
	 * Empty when the quantity lies in the stock itself and not on a place of it.
	 */
	@Size(255)
	public String stockPlaceName;

	public ArticleUnit articleUnit;

	public String getQtyUnit() {
		StringBuilder s = new StringBuilder();
		// Renders with the @Decimal format of the qty field: up to three decimals, none forced.
		s.append(Rendering.render(qty, Keys.getProperty($.qty)));
		// Without a unit the text is the number alone, with no trailing space.
		if (articleUnit != null) {
			s.append(" ").append(articleUnit.render());
		}
		return s.toString();
	}
}

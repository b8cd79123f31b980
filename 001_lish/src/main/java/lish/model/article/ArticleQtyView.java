/*
 * Pairs a stock reference with the summed quantity of an article held in that stock, given with at
 * most three decimals.
 */
package lish.model.article;

import java.math.BigDecimal;

import lish.model.stock.Stock;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;

/**
 * Summierte Menge eines Artikels in einem Lager
 */
public class ArticleQtyView {
	public static final ArticleQtyView $ = Keys.of(ArticleQtyView.class);

	public Stock.StockRef stock;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;
}

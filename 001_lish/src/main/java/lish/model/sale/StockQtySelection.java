/*
 * Builds a choice list of the stock quantities of one article for a stock movement, and answers
 * questions about that list for the caller. The static factory loads the article's quantities from
 * the backend and merges rows that share a storage place and charge. It keeps the rows that match
 * an optional source stock and are not picking places, then preselects the first row that covers
 * the requested quantity. The query methods only read the resulting value list.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lish.model.document.BusinessPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.model.Selection;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

public class StockQtySelection extends Selection<StockQty> {

	public StockQtySelection() {
		this(null, null);
	}
	
	/**
	 * A list with exactly one entry must have that entry preselected. The check compares
	 * references, so an equal but different object also fails it.
	 */
	public StockQtySelection(StockQty selectedValue, List<StockQty> values) {
		super(selectedValue, values);
		if (values != null && values.size() == 1 && selectedValue != values.get(0)) {
			throw new IllegalArgumentException("Bei nur einem Lagerplatz muss dieser vorselektiert sein");
		}
	}

	public static StockQtySelection of(BusinessPosition.PositionArticle article, Stock.StockRef fromStock, BigDecimal qty) {
		// The order by stock and then charge fixes the order of the choices, and so which row is
		// preselected first.
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).order(StockQty.$.stock).order(StockQty.$.articleCharge));
		stockQtys = StockQty.groupByArticleAndCharge(stockQtys);
		
		StockQty selectedValue = null;
		List<StockQty> items = new ArrayList<>();
		for (StockQty stockQty : stockQtys) {
			if ((fromStock == null || EqualsHelper.equalsById(stockQty.getStock(), fromStock))
					&& stockQty.stock.type != Stock.StockType.picking) {
				stockQty.positionArticle = article;
				items.add(stockQty);
				// The first covering row wins. With rows of 3 and 10 and qty 5, the row of 10 is
				// selected; with qty null nothing is selected here.
				if (selectedValue == null && qty != null && stockQty.qty.compareTo(qty) >= 0) {
					selectedValue = stockQty;
				}
			}
		}
		// A single remaining row is always selected, which keeps the constructor's one-entry rule
		// satisfied.
		if (selectedValue == null && items.size() == 1) {
			selectedValue = items.get(0);
		}
		return new StockQtySelection(selectedValue, items);
	}
	
	public Stock.StockRef getStock() {
		return selectedValue != null ? selectedValue.stock : null;
	}

	public boolean stockQtyEmpty() {
		return values.isEmpty();
	}

	public boolean exactOne() {
		return values.size() == 1;
	}
	
	public boolean charges() {
		return values.stream().anyMatch(s -> s.articleCharge != null && s.articleCharge.isCharge());
	}
	
	public boolean moreThanOneStock() {
		Stock.StockRef stock = null;
		for (StockQty stockQty : values) {
			if (stock == null) {
				stock = stockQty.stock;
			} else if (!stock.id.equals(stockQty.stock.id)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only rows with a charge count. It returns true as soon as one storage place holds two
	 * different charge ids.
	 */
	public boolean moreThanOneChargeForStock() {
		Map<Integer, ArticleCharge> chargeByStockId = new HashMap<>();
		for (StockQty stockQty : values) {
			if (stockQty.articleCharge != null) {
				if (!chargeByStockId.containsKey(stockQty.stock.id)) {
					chargeByStockId.put(stockQty.stock.id, stockQty.articleCharge);
				} else if (!chargeByStockId.get(stockQty.stock.id).id.equals(stockQty.articleCharge.id)) {
					return true;
				}
			}
		}
		return false;
	}
}

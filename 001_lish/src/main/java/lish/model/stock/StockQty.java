/*
 * Holds the quantity of one article, optionally of one charge, at one storage place, and turns
 * such rows into display texts and merged lists for selection widgets. The transient fields carry
 * the position article and the texts built for a choice list. The static helpers merge rows in two
 * ways. groupByArticleAndCharge adds quantities into rows of the given list. groupByCharge and
 * groupByStock add them into CloneHelper clones and then set each result row's item text.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import lish.model.article.Article;
import lish.model.document.BusinessPosition;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

public class StockQty implements Rendering {

	public static final StockQty $ = Keys.of(StockQty.class);

	public Long id;

	@NotEmpty
	@Comment("Der spezifische Lagerplatz, nicht das Lager.")
	public Stock.StockRef stock;
	
	@NotEmpty
	@Comment("Kann ein Artikel oder eine Verpackungseinheit sein")
	public Article.ArticleRef article;

	public ArticleCharge articleCharge;
	
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Anzahl Artikel. Wenn der Artikel eine Verpackungseinheit ist wird hier die Anzahl "
			+ "VE angezeigt, für die Anzahl Artikel muss somit noch multipliziert werden")
	public BigDecimal qty;

	public transient BusinessPosition.PositionArticle positionArticle;
	
	@Size(63000)
	public transient String itemText;
	
	@Size(63000)
	public transient String itemDescription;
	
	public Stock.StockRef getStock() {
		return stock != null ? stock.getStock() : null;
	}
	
	@Override
	public CharSequence render() {
		// Falls back to toString when no item text has been set, for example by groupByCharge or
		// groupByStock.
		return !StringUtils.isEmpty(itemText) ? itemText : toString();
	}
	
	public CharSequence renderDescription() {
		return itemDescription;
	}

	public String getQtyString() {
		return Rendering.render(qty, Keys.getProperty($.qty)).toString();
	}

	public String getQtyUnit() {
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(qty, Keys.getProperty($.qty)));
		// The unit is appended only when the position article carries one, so a qty of 12 gives
		// "12" or "12" followed by the unit's rendering.
		if (positionArticle != null && positionArticle.articleBase.articleUnit != null) {
			s.append(" ").append(positionArticle.articleBase.articleUnit.render());
		}
		return s.toString();
	}
	
	public String createItemText() {
		return stock.render() + " (" + getQtyString() + ")";
	}
	
	public String createItemTextFromStock() {
		String itemText = "";
		if (stock != null) {
			itemText = stock.render();
		}
		return itemText;
	}
	
	public String createItemTextFromCharge() {
		String itemText = "";
		if (articleCharge != null) {
			// A serial number identifies a single item, so it is returned alone without the
			// quantity text.
			if (articleCharge.serialNumber != null) {
				return articleCharge.serialNumber;
			} else if (articleCharge.charge != null){
				itemText = articleCharge.charge;
			}
		}

		String availableText = getQtyUnit();
		// Without a charge the text is just the quantity and unit. With a charge it becomes
		// "charge (quantity unit)".
		if (itemText.isEmpty()) {
			itemText = availableText;
		} else {
			itemText = itemText + " (" + availableText + ")";
		}
		
		return itemText;
	}
	
	public String createSearchText() {
		String itemText = stock.render();
		if (articleCharge != null) {
			itemText = itemText + ": ";
			itemText = itemText + articleCharge.charge;
		}
		itemText = itemText + " (" + getQtyString() + ")";
		return itemText;
	}

	/**
	 * Rows of different articles never match. Rows of the same article match when either has no
	 * charge or both charge strings are equal, so a row without a charge merges with a row of any
	 * charge.
	 */
	private boolean sameCharge(StockQty stockQty) {
		if (!EqualsHelper.equalsById(article, stockQty.article)) {
			return false;
		}
		if (articleCharge != null && stockQty.articleCharge != null) {
			return StringUtils.equals(articleCharge.charge, stockQty.articleCharge.charge);
		} else {
			return true;
		}
	}

	public static List<StockQty> groupByArticleAndCharge(List<StockQty> list) {
		// Lists with zero or one element are returned as given.
		if (list.size() > 1) {
			List<StockQty> result = new ArrayList<>();
			nextStockQty: for (StockQty stockQty : list) {
				for (StockQty s : result) {
					// Rows match when their storage place ids are equal and sameCharge holds.
					if (s.stock.id.equals(stockQty.stock.id) && s.sameCharge(stockQty)) {
						if (stockQty.qty != null) {
							// The first matching row in the result is changed in place, and it is
							// an element of the caller's list. For example, rows of 2 and 3 at one
							// place with one charge become a single row of 5.
							s.qty = s.qty.add(stockQty.qty);
						}
						// merged into an existing entry, so it is not added itself
						continue nextStockQty;
					}
				}
				result.add(stockQty);
			}
			return result;
		} else {
			return list;
		}
	}

	public static List<StockQty> groupByCharge(List<StockQty> list) {
		List<StockQty> grouped = group(list, (sq1, sq2) -> sq1.sameCharge(sq2));
		grouped.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
		return grouped;
	}
	
	public static List<StockQty> groupByStock(List<StockQty> list) {
		List<StockQty> grouped = group(list, (sq1, sq2) -> sq1.stock.id.equals(sq2.stock.id));
		grouped.forEach(sq -> sq.itemText = sq.createItemTextFromStock());
		return grouped;
	}
	
	/**
	 * For each group, keeps a CloneHelper clone of the group's first row and adds the quantities
	 * of later matching rows into that clone. A null list yields an empty immutable List.of().
	 */
	private static List<StockQty> group(List<StockQty> list, BiFunction<StockQty, StockQty, Boolean> groupBy) {
		if (list != null) {
			List<StockQty> result = new ArrayList<>();
			for (StockQty stockQty : list) {
				boolean found = false;
				for (StockQty s : result) {
					// The incoming row is passed first and the kept row second. This matters for
					// sameCharge, which reads the charge of both rows.
					if (groupBy.apply(stockQty, s)) {
						found = true;
						s.qty = s.qty.add(stockQty.qty);
						break;
					}
				}
				if (!found) {
					result.add(CloneHelper.clone(stockQty));
				}
			}
			return result;
		} else {
			return List.of();
		}
	}
}

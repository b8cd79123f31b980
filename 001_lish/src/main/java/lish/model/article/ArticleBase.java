/*
 * Holds the data shared by all variants of an article: its type, grouping, unit, tax and account
 * settings, and how stock, charges and serial numbers are handled. stockable and hasCharges derive
 * the stock behaviour from type and stockHandling together.
 */
package lish.model.article;

import java.math.BigDecimal;

import lish.model.common.DboBase;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Was alle Varianten eines Artikels gemeinsam haben. Jede Variante ist ein eigener Article mit
 * eigener Nummer, eigenen Preisen und eigenem Bestand.
 */
public class ArticleBase extends DboBase {
	public static final ArticleBase $ = Keys.of(ArticleBase.class);

	public Integer id;

	public static enum ArticleType {
		article, service;
	}

	/**
	 * none keeps the article off stock; qty and qtyAndCharge both count it on stock, and only
	 * qtyAndCharge also reports charges.
	 */
	public static enum StockHandling {
		none, qty, qtyAndCharge;
	}

	public static enum SerialNumberHandling {
		none, inStock;
	}

	/**
	 * A new base starts as an article without stock handling or serial numbers.
	 */
	@NotEmpty
	public ArticleType type = ArticleType.article;

	@Size(64000)
	public String description;

	public ArticleGroup articleGroup;

	public SalesCategory salesCategory;

	public ArticleBrand articleBrand;

	@Size(2)
	public String countryOfOrigin;

	@NotEmpty
	public ArticleUnit articleUnit;

	@NotEmpty
	public StockHandling stockHandling = StockHandling.none;

	@NotEmpty
	public SerialNumberHandling serialNumberHandling = SerialNumberHandling.none;

	/**
	 * The VAT type must be set, while vat itself may stay empty.
	 */
	@NotEmpty
	public VatType vatType;

	public Vat vat;

	public Account accountRevenue;

	public Account accountExpense;

	/**
	 * Up to three decimals, with whole numbers allowed to show none.
	 */
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Mindestmenge: Vorschlag für neue Positionen; liegt der verfügbare Bestand darunter, wird der Artikel markiert")
	public BigDecimal minQty;

	public boolean isArticle() {
		return type == ArticleType.article;
	}

	public boolean stockable() {
		// Services never count to stock, whatever their stock handling says.
		return isArticle() && (stockHandling == StockHandling.qty || stockHandling == StockHandling.qtyAndCharge);
	}

	/**
	 * Unlike stockable, this ignores the type and reads only stockHandling.
	 */
	public boolean hasCharges() {
		return stockHandling == StockHandling.qtyAndCharge;
	}
}

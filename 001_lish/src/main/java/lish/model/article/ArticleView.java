/*
 * Flat row of one article: base data, stock quantities, prices and a few derived values. isActive,
 * getUnit and isStockable derive display and logic values from the stored fields, and getUnit also
 * answers the Keys property lookup. The transient fields are filled by other code and skipped by
 * Java serialization. copyValuesFromPrototypes works through the articles list, so that list must
 * be filled before it is called.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

public class ArticleView {
	/**
	 * Key instance from Keys.of; its fields name properties, as getUnit does with $.partQty.
	 */
	public static final ArticleView $ = Keys.of(ArticleView.class);

	public Integer articleBaseId;

	public Integer articleId;

	public Boolean active;

	/**
	 * A null active counts as inactive, because only Boolean.TRUE matches.
	 */
	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}

	public ArticleBase.ArticleType type;

	@Width(70)
	@Size(255)
	public String number;

	@Size(255)
	public String barcode;

	@Width(250)
	@Size(255)
	public String name;

	public ArticleGroup articleGroup;

	public SalesCategory salesCategory;

	/**
	 * Defaults to none, so a new view is not stockable until the handling is set to qty or
	 * qtyAndCharge.
	 */
	public ArticleBase.StockHandling stockHandling = ArticleBase.StockHandling.none;
	public ArticleBase.SerialNumberHandling serialNumberHandling = ArticleBase.SerialNumberHandling.none;

	public BigDecimal minimalQty;

	public final ArticleDimensions articleDimensions = new ArticleDimensions();
	public Integer weight;
	public Integer volume;

	@Size(255)
	public String variant;

	public ArticleUnit articleUnit;
	public BigDecimal partQty;
    @Width(50)
	public BigDecimal qty;
    @Width(50)
	public BigDecimal qtyReserved;
    @Width(50)
	public BigDecimal qtyPurchaseOpen;
    @Width(50)
	public BigDecimal qtySum;

	@Decimal(2)
	public BigDecimal uvp;
	@Decimal(2)
	public BigDecimal price;
	@Decimal(2)
	public BigDecimal purchasePrice;
	@Decimal(2)
	public BigDecimal costPrice;


	
	public LocalDateTime lastUpdate;
	
	// transient
	public transient ArticleBase articleBase;

	@Width(50)
	public String getUnit() {
		// When called on the $ key object, this returns the key for the derived "unit" property
		// instead of a value.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "unit");
		}
		StringBuilder s = new StringBuilder();
		// A part quantity of 1 is left out: partQty 6 with a unit rendering as Fl gives "6 Fl",
		// while partQty 1 gives " Fl" with its leading space.
		if (partQty != null && partQty.compareTo(BigDecimal.ONE) != 0) {
			s.append(Rendering.render(partQty, Keys.getProperty($.partQty)));
		}
		if (articleUnit != null) {
			s.append(" ").append(articleUnit.render());
		}
		return s.toString();
	}

	public boolean isStockable() {
		// nur Artikel mit type = article können bestandsgeleitet sein
		return type == ArticleBase.ArticleType.article && (stockHandling == ArticleBase.StockHandling.qty || stockHandling == ArticleBase.StockHandling.qtyAndCharge);
	}

	// transient
	public final transient List<Article> articles = new ArrayList<>();

	public void copyValuesFromPrototypes() {
		copyValuesFromPrototypes(articles);
	}

	/**
	 * Only articles that have a prototype are changed; an empty list does nothing.
	 */
	private void copyValuesFromPrototypes(List<Article> articles) {
		for (Article article : articles) {
			if (article.hasPrototype()) {
				article.copyFromPrototype();
			}
		}
	}

	public transient List<ArticleImage> images;
	public transient Article article;
	public transient ArticleDetailView detail;
}

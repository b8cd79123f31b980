package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Staffelpreis eines Artikels aus dem Katalog eines Lieferanten, in der Währung des Katalogs
 */
public class SupplierAssortmentArticlePrice {
	public static final SupplierAssortmentArticlePrice $ = Keys.of(SupplierAssortmentArticlePrice.class);

	/**
	 * Up to three decimals with none required, so both 10 and 0.5 are valid.
	 */
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Preis gilt ab dieser Menge")
	public BigDecimal minQty;

	@NotEmpty
	@Decimal(2)
	public BigDecimal price;
}

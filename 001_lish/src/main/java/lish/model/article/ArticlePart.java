/*
 * Pairs a referenced article with the quantity it adds to a bundle or package. Both are required,
 * and the quantity has at most three decimals.
 */
package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Bestandteil eines Bundles oder Inhalt einer Packung
 */
public class ArticlePart {
	public static final ArticlePart $ = Keys.of(ArticlePart.class);

	@NotEmpty
	public Article.ArticleRef part;

	@NotEmpty
	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;
}

package lish.model.article;

import java.math.BigDecimal;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Artikel in einem Sortiment mit dem Preis, der dort gilt
 */
public class AssortmentArticle {
	public static final AssortmentArticle $ = Keys.of(AssortmentArticle.class);

	@NotEmpty
	public Article.ArticleRef article;

	/**
	 * Optional: an entry may list an article without a price of its own.
	 */
	@Decimal(2)
	public BigDecimal price;
}

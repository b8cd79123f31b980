/*
 * Reduces the price of one required article by a percentage within a date range. Both bounds of
 * the range are inclusive, so a one-day reduction has equal from and to.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Preisreduktion auf einen Artikel für einen Zeitraum
 */
public class ArticlePriceReduction {
	public static final ArticlePriceReduction $ = Keys.of(ArticlePriceReduction.class);

	public Integer id;

	@NotEmpty
	public Article.ArticleRef article;

	@Comment("Gültig ab (inklusive)")
	public LocalDate from;

	@Comment("Gültig bis (inklusive)")
	public LocalDate to;

	/**
	 * Percent, not a fraction: 12.5 stands for twelve and a half percent off.
	 */
	@NotEmpty
	@Decimal(value = 3, minDecimals = 1)
	@Comment("Reduktion in Prozent")
	public BigDecimal reductionPercent;
}

package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;

import lish.frontend.document.Calculation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Preis eines Artikels, der nur ab einer Menge, für einen Tarif, eine Währung oder einen Zeitraum
 * gilt.
 */
public class ArticlePrice implements Comparable<ArticlePrice>, Rendering {
	public static final ArticlePrice $ = Keys.of(ArticlePrice.class);

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
	public BigDecimal minQty;

	@Comment("Leer: gilt für Abrechnungen ohne Tarif")
	public Tariff tariff;

	@Comment("Gültig ab (inklusive)")
	public LocalDate from;

	@Comment("Gültig bis (inklusive)")
	public LocalDate to;

	@Size(3)
	@NotEmpty
	public String currency;

	@Decimal(2)
	@NotEmpty
	public BigDecimal price;

	// row proposed by the prices editor, not yet entered by the user
	public transient Boolean prototype;

	/**
	 * A null qty skips the quantity check.
	 */
	public boolean matches(BigDecimal qty, Tariff tariff, String currency, LocalDate date) {
		// A row without a price never applies.
		if (price == null) return false;
		// Rows below minQty are excluded: qty 10 matches minQty 10, but qty 9.5 does not.
		if (qty != null && minQty != null && qty.compareTo(minQty) < 0) return false;
		// The tariff is compared by id and the currency as a string; both must agree with the
		// request.
		if (!EqualsHelper.equalsById(this.tariff, tariff)) return false;
		if (!StringUtils.equals(this.currency, currency)) return false;
		// Both bounds are inclusive, so with to 30.06.2025 that date still matches. The date must
		// not be null while from or to is set.
		if (from != null && date.isBefore(from)) return false;
		if (to != null && date.isAfter(to)) return false;
		return true;
	}

	// e.g. "ab 10: 1.10 CHF von 01.01.2025 bis 30.06.2025", for the article page's price list
	@Override
	public CharSequence render() {
		return (minQty != null ? "ab " + Rendering.render(minQty, Keys.getProperty($.minQty)) + ": " : "") + Rendering.render(price, Keys.getProperty($.price)) + " " + currency
				+ (from != null ? " von " + DateUtils.format(from) : "") + (to != null ? " bis " + DateUtils.format(to) : "");
	}

	@Override
	public int compareTo(ArticlePrice articlePrice) {
		// grössere MinQty vor kleineren
		return -Calculation.nullAsZero(minQty).compareTo(Calculation.nullAsZero(articlePrice.minQty));
	}
}

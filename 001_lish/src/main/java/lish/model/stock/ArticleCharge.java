package lish.model.stock;

import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Charge or serial number of an article; the stock quantities and bookings of such articles
 * refer to it.
 */
public class ArticleCharge implements Rendering {
	public static final ArticleCharge $ = Keys.of(ArticleCharge.class);

	public Long id;

	public Article.ArticleRef article;

	@Size(255)
	public String charge;

	@Size(255)
	public String serialNumber;

	public boolean isCharge() {
		return !StringUtils.isEmpty(charge);
	}

	public boolean isSerialNumber() {
		return !StringUtils.isEmpty(serialNumber);
	}

	@Override
	public CharSequence render() {
		// A serial number wins over a charge when both are set; with neither set, the charge is
		// rendered as it stands, which may be empty or null.
		return isSerialNumber() ? serialNumber : charge;
	}
}

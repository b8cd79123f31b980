/*
 * Supplier-specific purchase entry for an article: supplier, supplier key, optional minimum
 * quantity, currency and price. validate ties currency to price and rejects negative prices.
 * matches tells whether an entry applies to a given quantity, supplier and currency, and compareTo
 * orders entries by descending minimum quantity. When a list sorted this way is scanned with
 * matches, the first hit has the highest threshold the quantity reaches.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

public class SupplierArticle implements Validation, Comparable<SupplierArticle> {
	public static final SupplierArticle $ = Keys.of(SupplierArticle.class);

	/**
	 * Refers to the catalog article only by its id.
	 */
	public static class SupplierAssortmentArticleView implements View<SupplierAssortmentArticle> {
		public Integer id;
	}

	@NotEmpty
	public ArticleSupplier.SupplierView supplier;
	public SupplierAssortmentArticleView supplierAssortmentArticle;

	@Comment("Id vergeben vom Lieferanten")
	@Size(255)
	@Searched
	public String supplierKey;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Nur anwendbar wenn die Position mindestens diese Quantität verlangt")
	public BigDecimal minQty;

	@Size(3)
	public String currency;
	
	@Decimal(2)
	public BigDecimal price;

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		// Currency becomes required only once a price is set.
		if (!EmptyObjects.isEmpty(price)) {
			Validation.validateNotEmpty(this, messages, $.currency);
		}

		if (price != null && price.signum() < 0) {
			messages.add(Validation.createInvalidValidationMessage($.price));
		}

		return messages;
	}

	/**
	 * A null qty or minQty skips the threshold; qty 5 against minQty 10 fails, and 10 against 10
	 * passes.
	 */
	public boolean matches(BigDecimal qty, PersonView supplier, String currency) {
		if (qty != null && minQty != null) {
			if (qty.compareTo(minQty) < 0) {
				return false;
			}
		}

		// Suppliers are compared by id, and any missing supplier or id means no match.
		if (supplier == null || supplier.id == null || this.supplier == null) return false;
		if (!supplier.id.equals(this.supplier.id)) return false;

		// A null currency argument accepts any currency.
		if (currency != null && !StringUtils.equals(this.currency, currency)) return false;

		return true;
	}

	@Override
	public int compareTo(SupplierArticle supplierArticle) {
		// grössere MinQty vor kleineren
		return -Calculation.nullAsZero(minQty).compareTo(Calculation.nullAsZero(supplierArticle.minQty));
	}

}

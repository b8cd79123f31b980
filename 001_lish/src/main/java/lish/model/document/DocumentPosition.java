package lish.model.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lish.model.admin.Settings;
import lish.model.article.ArticleBase;
import lish.model.common.DboBase;

import org.minimalj.frontend.editor.Validator;
import org.minimalj.model.Dependable;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.ChainedProperty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * Base of every position. Positions are stored with their document (Dependable).
 */
public abstract class DocumentPosition<POS extends DocumentPosition<POS, DOC>, DOC extends Document<DOC, POS>> extends DboBase implements Dependable<DOC> {

	public Long id;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qty;

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyDelivered;

	// what the user picks while processing, qty keeps the original value until saved
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal selectedQty;

	/**
	 * Visible only where a subclass overrides serialNumbersVisible; the base returns false.
	 */
	@Visible("serialNumbersVisible")
	public transient List<String> serialNumbers;

	public transient List<String> availableSerialNumbers;

	public abstract POS getKeys();

	public abstract POS getPosition();

	public abstract DOC getDocument();

	public abstract void setDocument(DOC document);

	public abstract BusinessPosition.PositionArticle getArticle();

	@Override
	public DOC getParent() {
		return getDocument();
	}

	public boolean articleNotEmpty() {
		// Tenant setting; a missing value counts as false.
		return Boolean.TRUE.equals(Settings.get().salePositionArticleNotEmpty);
	}

	public boolean serialNumbersVisible() {
		return false;
	}

	public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
		BusinessPosition.PositionArticle article = getArticle();
		// Without an article there are no serial numbers.
		return article != null ? article.articleBase.getSerialNumberHandling() : ArticleBase.SerialNumberHandling.none;
	}

	public List<String> updateSerialNumberList(BigDecimal qty) {
		// only an article with serial numbers asks for one per piece
		ArticleBase.SerialNumberHandling handling = getSerialNumberHandling();
		// Returns null rather than an empty list for articles without serial numbers;
		// validateSerialNumbers then checks nothing.
		return handling != null && handling != ArticleBase.SerialNumberHandling.none ? updateSerialNumberList(qty, serialNumbers) : null;
	}

	/**
	 * One entry per piece: entered serial numbers are kept, missing ones are added empty.
	 */
	public static List<String> updateSerialNumberList(BigDecimal qty, List<String> serialNumbers) {
		// Counts whole pieces only: qty 2.7 gives 2 entries, while zero, negative or null give
		// none.
		int count = qty != null && qty.signum() > 0 ? qty.intValue() : 0;
		List<String> result = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			// Entries are kept by position: qty 3 with ["A"] gives ["A", null, null], and qty 1
			// with ["A", "B"] drops B.
			result.add(serialNumbers != null && i < serialNumbers.size() ? serialNumbers.get(i) : null);
		}
		return result;
	}

	/**
	 * Each serial number must be given, only once, and if availableSerialNumbers is not null it
	 * must be one of them. The messages point to the index in the list.
	 */
	public static void validateSerialNumbers(List<ValidationMessage> messages, List<String> key, List<String> serialNumbers, List<String> availableSerialNumbers) {
		if (serialNumbers == null) {
			return;
		}
		Set<String> seen = new HashSet<>();
		for (int i = 0; i < serialNumbers.size(); i++) {
			String serialNumber = serialNumbers.get(i);
			String message = null;
			// Blanks are checked first, so they never enter seen and are not reported as
			// duplicates.
			if (StringUtils.isBlank(serialNumber)) {
				message = "Seriennummer fehlt";
			} else if (!seen.add(serialNumber)) {
				// Only the second and later occurrences are flagged; the first stays valid.
				message = "Seriennummer doppelt";
			} else if (availableSerialNumbers != null && !availableSerialNumbers.contains(serialNumber)) {
				message = "Seriennummer nicht an Lager";
			}
			if (message != null) {
				// The message is bound to element i of the list under key, so the form marks that
				// entry.
				messages.add(new ValidationMessage(new ChainedProperty(Keys.getProperty(key), new Validator.IndexProperty(i)), message));
			}
		}
	}
}

/*
 * Represents one line of a purchase, with ordered quantity, quantity done and quantity billed. It
 * also has transient helper fields used when recording a receipt or expense. The line may have no
 * article. In that case the expense goes to the service expense account, and quantity intake stays
 * disabled. Serial numbers show only with a non-empty quantity and in-stock serial handling.
 * Validation checks reductions only.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.stock.Stock;

import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public final class PurchasePosition extends BusinessPosition<PurchasePosition, Purchase> {
	public static final PurchasePosition $ = Keys.of(PurchasePosition.class);

	@NotEmpty
	public Purchase purchase;

	/**
	 * Defaults to false.
	 */
	public Boolean optional = Boolean.FALSE;

	@Comment("Je nach Typ des Artikels könnte das eine Charge oder etwas anderes sein")
	public Long specificId; // z.B. Chargennummer

	@Decimal(value = 3, minDecimals = 0)
	public BigDecimal qtyDone;

	@NotEmpty(zeroAllowed = true)
	public BigDecimal qtyBilled = BigDecimal.ZERO;

	/**
	 * Editable only when `qtyIntakeEnabled()` is true, that is for a stockable article.
	 */
	@Enabled("qtyIntakeEnabled")
	@Decimal(value = 3, minDecimals = 0)
	@Comment("Wareneingang bei Erfassung einer Quittung / Rechnung")
	public transient BigDecimal qtyIntake;

	@Decimal(2)
	@Comment("Nur bei Erfassung Ausgabe verwendet")
	public transient BigDecimal value;

	public transient Selection<Stock.StockRef> stockSelection;

	/**
	 * Marked transient, like the other helper fields here.
	 */
	public transient List<IntakePosition> intakePositions;

	@Override
	public PurchasePosition getKeys() {
		return $;
	}

	@Override
	public PurchasePosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}

	@Override
	public Purchase getDocument() {
		return purchase;
	}

	@Override
	public void setDocument(Purchase document) {
		this.purchase = document;
	}

	@Override
	public boolean articleNotEmpty() {
		// Returning false lets a purchase line exist without an article.
		return false;
	}

	@Override
	public Account getAccount() {
		// Without an article the expense goes to the service expense account; with one,
		// article.articleBase must not be null.
		return article != null ? article.articleBase.accountExpense : Account.get().expenseService;
	}

	@Override
	public boolean serialNumbersVisible() {
		// Both conditions are needed: a null or empty `qty` hides serial numbers even for in-stock
		// handling.
		return !EmptyObjects.isEmpty(qty) && this.getSerialNumberHandling() == ArticleBase.SerialNumberHandling.inStock;
	}

	public boolean qtyIntakeEnabled() {
		// Assumes `articleBase` is set whenever an article is.
		return article != null && article.articleBase.stockable();
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		// Only the reduction rules of the base position are checked here.
		validateReduction(messages);

		return messages;
	}
}

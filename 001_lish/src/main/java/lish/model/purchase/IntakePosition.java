/*
 * Represents one line of an intake (goods receipt) document, recording how much of a single
 * purchase position arrived, with an optional article charge and serial numbers. The article comes
 * from the linked purchase position, and `from` seeds a new line with that position's ordered
 * quantity. `createStockTrxTransaction` turns the line into an intake stock transaction for a
 * given stock. For the key object `$`, the computed getters return method keys instead of values.
 * Validation covers the serial numbers only.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.stock.StockTrxTransaction;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

/**
 * Nimmt gelieferten Artikel an
 *
 */
public class IntakePosition extends DocumentPosition<IntakePosition, Intake> implements Validation {
	/**
	 * Key object for property references; the getters below test `Keys.isKeyObject` so that calls
	 * on it yield method keys.
	 */
	public static final IntakePosition $ = Keys.of(IntakePosition.class);

	@NotEmpty
	public Intake intake;

	@NotEmpty
	public PurchasePosition purchasePosition;

	public ArticleCharge articleCharge;

	@Size(1023)
	public String text;

	@Override
	public IntakePosition getKeys() {
		return $;
	}

	@Override
	public IntakePosition getPosition() {
		// On the key object, returns the "position" method key; on a real instance, the instance
		// itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}
	
	@Override
	public Intake getDocument() {
		return intake;
	}
	
	@Override
	public void setDocument(Intake document) {
		this.intake = document;
	}
	
	@Override
	public BusinessPosition.PositionArticle getArticle() {
		// Null until a purchase position is linked.
		return purchasePosition != null ? purchasePosition.getArticle() : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		return true;
	}
	
	/**
	 * Renders the ordered quantity with the formatting of `PurchasePosition.qty`, then appends the
	 * article unit if there is an article. Quantity 5 with unit text U gives "5 U"; without an
	 * article it gives "5". Returns null without a purchase position.
	 */
	public String getPurchaseQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "purchaseQtyUnit");
		}
		if (purchasePosition != null) {
			StringBuilder s = new StringBuilder();
			s.append(Rendering.render(purchasePosition.qty, Keys.getProperty(PurchasePosition.$.qty)));
			if (purchasePosition.article != null) {
				// Assumes `article.articleBase` is set whenever an article is.
				s.append(" ").append(Rendering.render(purchasePosition.article.articleBase.articleUnit));
			}
			return s.toString();
		} else {
			return null;
		}
	}

	public BigDecimal getQtySum() {
		if (Keys.isKeyObject(this)) {
			// Passes `qty` and `articleCharge` so the computed property depends on them.
			return Keys.methodOf(this, "qtySum", qty, articleCharge);
		}
		// For a serial-number charge, sums `qty` over every line of the same document whose
		// purchase position has the same id. Null quantities are skipped. Lines of 1 and 2 for one
		// purchase position give 3 on both lines. Otherwise it returns this line's own `qty`,
		// which may be null. This branch needs `getDocument()` to be non-null.
		if (articleCharge != null && articleCharge.isSerialNumber()) {
			return getDocument().positions.stream().filter(p -> EqualsHelper.equalsById(this.purchasePosition, p.purchasePosition)).map(p -> p.qty).filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
		} else {
			return qty;
		}
	}
	
	@Override
	public List<String> updateSerialNumberList(BigDecimal qty) {
		// Resizes the serial number list to match `qty` using the delivery helper, and stores the
		// result back into the field.
		serialNumbers = DeliveryPosition.updateSerialNumberList(qty, this.serialNumbers);
		return serialNumbers;
	}

	/**
	 * Needs `purchasePosition` to be set. The transaction books this line's `qty` of the purchase
	 * article into `stock` and points back to this line.
	 */
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.intake;
		stockTrxTransaction.toArticle = purchasePosition.article;
		stockTrxTransaction.toQty = qty;
		stockTrxTransaction.toStock = stock;
		stockTrxTransaction.articleCharge = articleCharge;
		stockTrxTransaction.intakePosition = this;
		return stockTrxTransaction;
	}

	public static IntakePosition from(PurchasePosition purchasePosition) {
		IntakePosition intakePosition = new IntakePosition();
		intakePosition.purchasePosition = purchasePosition;
		// Only the purchase position and the quantity are set here; the document and the charge
		// stay empty.
		intakePosition.qty = purchasePosition.qty;
		return intakePosition;
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		DeliveryPosition.validateSerialNumbers(messages, $.serialNumbers, serialNumbers, null);

		return messages;

	}
}

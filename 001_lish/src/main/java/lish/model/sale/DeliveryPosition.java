/*
 * Models one line of a delivery, linked to its sale position. It holds the quantity, a copy of the
 * name, the charge and a stock hint, plus transient picking state (picked, remaining and selected
 * quantity, and the stock choice) that Delivery and the editor fill in. from builds positions from
 * sale positions and computes a part's quantity as bundle quantity times part quantity. validate
 * checks the selected quantity against the remaining and stock quantities and, when closing,
 * against the whole sale position. createStockTrxTransaction turns the position into a delivery
 * stock transaction, and its storno variant negates the quantity.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.Calculation;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

@Comment("Hinweis zu Qty: Enthält bei Status open die Menge die gerüstet werden soll. Bei Status processing und closed wird angezeigt wieviel gerüstet worden ist")
public class DeliveryPosition extends DocumentPosition<DeliveryPosition, Delivery> implements Validation {

	public static final DeliveryPosition $ = Keys.of(DeliveryPosition.class);
	public static final int NAME_SIZE = AnnotationUtil.getSize(Keys.getProperty(DeliveryPosition.$.name));
		
	@NotEmpty
	public Delivery delivery;
	@NotEmpty
	public SalePosition salePosition;
	
	public ArticleCharge articleCharge;

	@Size(255)
	@Comment("Kopie der Artikelbeschreibung")
	@NotEmpty
	public String name;
	
	@Comment("Vorschlag woher die Artikel gerüstet werden sollen. Kann leer sein")
	public Stock.StockRef stock;

	// transient
	
	public transient DeliveryPosition bundlePosition;
	public transient boolean isBundle;
	@Decimal(value=3, minDecimals=0)
	public transient BigDecimal pickedQty;
	@Decimal(value=3, minDecimals=0)
	public transient BigDecimal remainingQty;
	public transient StockQtySelection stockQtySelection;
	
	public DeliveryPosition() {
		// used by Persistence
	}
	
	@Override
	public DeliveryPosition getKeys() {
		return $;
	}
	
	@Override
	public DeliveryPosition getPosition() {
		// The key object returns a method key; real instances return themselves.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "position");
		return this;
	}

	@Override
	public Delivery getDocument() {
		return delivery;
	}

	@Override
	public void setDocument(Delivery delivery) {
		this.delivery = delivery;
	}
	
	@Decimal(value=3, minDecimals=0)
	public transient BigDecimal qtyStock = BigDecimal.ZERO;
	
	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return salePosition != null ? salePosition.getArticle() : null;
	}

	@Override
	public boolean serialNumbersVisible() {
		// Serial number input appears only when a quantity is selected and the article uses some
		// serial number handling.
		return !EmptyObjects.isEmpty(selectedQty) && getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none;
	}
	

	/**
	 * compareTo accepts 1.000 as well as 1; positions without an article also count when the
	 * quantity is 1.
	 */
	public boolean isQtyOnePiece() {
		return qty != null && qty.compareTo(BigDecimal.ONE) == 0 && (salePosition.article == null || StringUtils.equals("C62", salePosition.article.articleBase.articleUnit.id));
	}
	
	public String getQtyUnit() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "qtyUnit");
		// Bundle rows render an empty string, because their delivered qty is forced to 0.
		return !isBundle ? renderQtyUnit($.qty) : "";
	}
	
	public String getSaleQtyUnit() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "saleQtyUnit");
		return renderQtyUnit($.salePosition.qty);
	}

	/**
	 * Reads the value behind the given key from this position, so keys like $.salePosition.qty
	 * follow the chain. The unit is appended after a space when the article has one.
	 */
	private String renderQtyUnit(BigDecimal key) {
		Property property = Keys.getProperty(key);
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(property.getValue(this), property));
		if (salePosition.article != null && salePosition.article.articleBase.articleUnit != null) {
			s.append(" ").append(salePosition.article.articleBase.articleUnit.render());
		}
		return s.toString();
	}

	public void setNameMaxLength(String name) {
		this.name = name;
		// Longer names are cut to NAME_SIZE characters; null stays null.
		if (this.name != null && this.name.length() > NAME_SIZE) this.name = this.name.substring(0, NAME_SIZE);
	}

	public String getQtyOrderedText() {
		// Part rows show no ordered quantity; only bundle and plain rows do.
		return salePosition.type != BusinessPosition.PositionType.articlePart ? Rendering.toString(salePosition.qty, Keys.getProperty(SalePosition.$.qty)) : null;
	}

	public String getQtyOpenText() {
		if (!isBundle) {
			// The open quantity is the sale quantity minus qtyDelivered; bundle rows show nothing.
			return Rendering.toString(Calculation.subtract(salePosition.qty, qtyDelivered), Keys.getProperty($.qty));
		} else {
			return null;
		}
	}


	public String getQtyText() {
		if (!isBundle) {
			return Rendering.toString(qty, Keys.getProperty($.qty));
		} else {
			return null;
		}
	}

	public List<ValidationMessage> validate() {
		// Bundle rows are skipped entirely and return null rather than an empty list.
		if (isBundle) return null;
		
		List<ValidationMessage> messages = new ArrayList<>();
		boolean selectedQtyValid = true;
		BigDecimal stockQty = BigDecimal.ZERO;
		if (stockQtySelection != null && stockQtySelection.selectedValue != null) {
			// An invalid stock line raises its own message and leaves stockQty at 0.
			if (InvalidValues.isInvalid(stockQtySelection.selectedValue.itemText)) {
				messages.add(Validation.createInvalidValidationMessage($.stockQtySelection));
			} else {
				stockQty = stockQtySelection.selectedValue.qty;
			}
		}
		if (selectedQty != null) {
			// A selected quantity is invalid when negative or above the remaining quantity, for
			// example 7 when 6 remain.
			if (selectedQty.signum() < 0 || (remainingQty != null && remainingQty.compareTo(selectedQty) < 0)) {
				selectedQtyValid = false;
			}
			if (selectedQty.signum() > 0 && stockQtySelection != null) {
				// A positive quantity without a chosen stock line raises an empty-field message
				// when options exist; when none exist, the quantity itself is marked invalid.
				if (stockQtySelection.selectedValue == null) {
					if (!(stockQtySelection.values == null || stockQtySelection.values.isEmpty())) {
						messages.add(Validation.createEmptyValidationMessage($.stockQtySelection));
					} else {
						selectedQtyValid = false;
					}
				} else {
					// The quantity must not exceed what the chosen stock line holds.
					selectedQtyValid &= selectedQty.compareTo(stockQty) <= 0;
				}
			}
		}
		// Closing the delivery additionally requires that the split lines cover the full remaining
		// quantity.
		if (delivery.closingAction == Delivery.ClosingAction.close) {
			selectedQtyValid &= closeable();
		}
		if (!selectedQtyValid) {
			messages.add(Validation.createInvalidValidationMessage($.selectedQty));
		}		
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);
		return messages;
	}
	
	/**
	 * Sums the valid selected quantities of every row in the delivery for the same sale position,
	 * this row included, and requires the sum to equal remainingQty. For example, 3 plus 2 against
	 * 5 remaining passes.
	 */
	public boolean closeable() {
		BigDecimal sumForPosition = BigDecimal.ZERO;
		for (DeliveryPosition p : delivery.positions) {
			if (p.salePosition.id.equals(salePosition.id) && InvalidValues.isValid(p.selectedQty)) {
				sumForPosition = sumForPosition.add(p.selectedQty);
			}
		}
		return sumForPosition.compareTo(remainingQty) == 0;
	}
	
	public StockTrxTransaction createStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
		stockTrxTransaction.type = StockTrxType.delivery;
		// The article comes from the sale position; the caller supplies the stock to take from.
		stockTrxTransaction.fromArticle = salePosition.article;
		stockTrxTransaction.fromQty = qty;
		stockTrxTransaction.fromStock = stock;
		stockTrxTransaction.articleCharge = articleCharge;
		stockTrxTransaction.deliveryPosition = this;
		return stockTrxTransaction;
	}

	public StockTrxTransaction createStornoStockTrxTransaction(Stock.StockRef stock) {
		StockTrxTransaction stockTrxTransaction = createStockTrxTransaction(stock);
		// The storno transaction is identical except for the negated quantity, so qty must be
		// non-null.
		stockTrxTransaction.fromQty = stockTrxTransaction.fromQty.negate();
		return stockTrxTransaction;
	}

	public static List<DeliveryPosition> from(Sale sale, SalePosition salePosition) {
		// Non-article items produce no delivery position.
		if (salePosition.article != null && !salePosition.article.articleBase.isArticle()) return List.of();
		
		DeliveryPosition deliveryPosition = new DeliveryPosition();
		deliveryPosition.salePosition = salePosition;
		deliveryPosition.setNameMaxLength(salePosition.text);
		if (salePosition.type != BusinessPosition.PositionType.articlePart) {
			deliveryPosition.qty = salePosition.qty;
		} else {
			// Menge eines Bestandteils: Menge des Bundles im Sale mal Menge des Bestandteils
			int bundleIndex;
			// Walks backwards to the nearest non-part row, stopping at index 0 without testing it.
			// For example, a part at index 1 with qty 3 under a bundle with qty 2 at index 0 gets
			// qty 6.
			for (bundleIndex = sale.positions.indexOf(salePosition) - 1; bundleIndex > 0; bundleIndex--) {
				if (sale.positions.get(bundleIndex).type != BusinessPosition.PositionType.articlePart) break;
			}
			deliveryPosition.qty = sale.positions.get(bundleIndex).qty.multiply(salePosition.qty);
		}
		// Returns a single-element list that cannot be modified.
		return List.of(deliveryPosition);
	}
		
}

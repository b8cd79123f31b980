/*
 * Base class for the line items (positions) of a business document. Each position holds an article
 * reference and the number, text, price and VAT values copied from it, an optional reduction, and
 * the ordering numbers pos and posInGroup. The price is stored in the VAT convention given by
 * vatIncluded and converted for display by the document's settings. Values build up in a chain:
 * display value, then reduction value, then reduced value, then calculateValue. The static list
 * helpers keep list order and the pos/posInGroup numbering consistent, and the nested reference
 * classes load the full Article or ArticleBase through Backend only when it is needed.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.document.Calculation;
import lish.frontend.document.DocumentEditor;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;

import org.jetbrains.annotations.NotNull;
import org.minimalj.backend.Backend;
import org.minimalj.backend.repository.ReadEntityTransaction;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.StringUtils;

/**
 * Numbering rule: pos numbers the top-level entries, and posInGroup 0 marks a group header or an
 * ungrouped entry. Group members share the header's pos and count posInGroup up from 1. compareTo
 * sorts by pos, then posInGroup, then type.
 */
public abstract class BusinessPosition<POS extends BusinessPosition<POS, DOC>, DOC extends BusinessDocument<DOC, POS>> extends DocumentPosition<POS, DOC> implements Validation, Rendering, Comparable<POS> {

	/**
	 * AFTER and BEFORE are the values for the after flag of insertPosition and movePosition.
	 */
	public static final boolean AFTER = true;
	public static final boolean BEFORE = false;

	@NotEmpty
	public PositionType type;
	
	public static enum PositionType {
		/** this article will count to stock */
		article,

		/**
		 * This is a part of a package or kit. Details of part will be stored in
		 * parent position. Counts into stock depending on parent.
		 */
		articlePart,
		
		/** returned goods. this article will be removed from Stock */
		articleReturned,

		/** fulltext, heading, section */
		text,
		
		/** This is a group position. find all elements of this group with underlying pos.posInGroup != 0 */
		group,
		
		totalReductionPercent,
		totalReductionAmount,
		totalAmount,
		
		pagebrake; // only visible in frontend (during editing)
		
		/**
		 * A position of one of these three types is kept as the last list entry by addPosition.
		 * Its value is derived from the sum of the document's position values.
		 */
		public boolean isTotalModification() {
			return this == totalReductionPercent || this == totalReductionAmount || this == totalAmount; 
		}
	}
	
	public static enum ReductionType {
		/** reductionValue = - reduction% * amount */
		reductionPercent,
		/** reductionValue = - reduction */
		reductionAmount,
		/** reductionValue = qty * newPrice - value */
		newPrice
	}
	
	/** position of this Object inside Document. 0 = no pos given */
	@NotEmpty
	public Integer pos = 0;
	
	/**
	 * Element of [1..n] if this Position is not the first Position of this group.<br> 
	 * Element of [0] if this Position is the first Position of this group or if this Position is not in any group.<br>
	 * FIXME Object that are directly member of group and are not the first member of group.
	 */
	@NotEmpty(zeroAllowed = true)
	@Comment("0 = Header von Gruppe (oder in keiner Gruppe)")
	public Integer posInGroup = 0;

	/**
	 * FIXME: remove partArticle:
	 * - add the article directly to parent position - done a long time ago? 
	 * - package-parts, depending on parent
	 * - rebates, depending on parent 
	 */
	public PositionArticle article;

	// ----- Begin Values from article
	// first values copied from article
	// and maybe changed by user later
	
	// The Articlenumber for Display to User (manual input has no Article, but Can have a number)
	@Size(255)
	public String number;

	// The Article-Text for Display to User. defined in Article but can be changed by User
	@Size(1023)
	@Comment("Je nach Typ der Position ist dies die Artikelbeschreibung oder der Gruppenkopf-Text oder anderes (serialNumber).")
	public String text;
	
	/**
	 * The stored price may include VAT or not, as vatIncluded says, independent of the document.
	 * getDisplayPrice and setDisplayPrice convert between the two conventions.
	 */
	@Enabled("priceEnabled")
	@Decimal(2)
	@Comment("Der Preis des Artikels. Kann mit oder ohne MwSt sein. Wird initial vom Artikel bestimmt, der Benutzer kann den Preis \u00fcberschreiben.")
	public BigDecimal price;
	
	@NotEmpty
	@Comment("Preis der Position versteht sich inklusive MwSt. Wird initial vom Artikel bestimmt.")
	public Boolean vatIncluded = true;
	
	@Decimal(value = 2, minDecimals = 1)
	@Comment("MwSt Satz des Artikels. Die gesamte Abrechnung kann einen anderen Satz haben und diesen hier \u00fcberschreiben.")
	public BigDecimal vatPercent;
	
	// ----- End Values from article --- from here only user input of values --------
	
	public ReductionType reductionType;
	@Size(255)
	public String reductionText;
	/** A reduction on an article or a group of articles. Discussion. */
	@Decimal(value = 3, minDecimals = 2)
	@Comment("Bedeutung abh\u00e4ngig von reductionType, kann Prozent, neuer Preis oder Reduktion sein")
	public BigDecimal reduction;
	
	/**
	 * Transient, so it is never persisted. It is filled only by updateQtyAvailable.
	 */
	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal availableQty;
	public transient Boolean vatPercentTextVisible;

	/**
	 * For a Sale, updateQtyAvailable adds this back to the stock figure, so the quantity this
	 * position held before editing counts as available again.
	 */
	public transient BigDecimal qtyBeforeEdit;

	/** FIXME und serialNumberSelection */
	public transient StockQtySelection stockQtySelection;
	
	@Override
	public abstract POS getKeys();

	@Override
	public abstract POS getPosition();
	
	/**
	 * Copies the persisted values only. The transient fields and the document link are left
	 * untouched, and the article reference is shared rather than cloned.
	 */
	public void copy(BusinessPosition<?, ?> position) {
		this.type = position.type;
		this.pos = position.pos;
		this.posInGroup = position.posInGroup;
		this.qty = position.qty;
		this.price = position.price;
		this.reduction = position.reduction;
		this.reductionType = position.reductionType;
		this.reductionText = position.reductionText;
		this.article = position.article;
		this.number = position.number;
		this.text = position.text;
		this.vatIncluded = position.vatIncluded;
		this.vatPercent = position.vatPercent;
	}

	@Override
	public PositionArticle getArticle() {
		return article;
	}
	
	/**
	 * Runs only for positions whose article base is of type article. Example: stock returns 5 and
	 * qtyBeforeEdit is 2 on a Sale, giving availableQty 7. A null stock result stays null.
	 */
	public void updateQtyAvailable() {
		if (hasArticle()) {
			availableQty = Backend.execute(new DocumentEditor.StockAvailableTransaction(article, getDocument()));
			if (availableQty != null && qtyBeforeEdit != null && getDocument() instanceof Sale) {
				availableQty = availableQty.add(qtyBeforeEdit);
			}
			if (getDocument().isStockQtyRequired()) {
				this.stockQtySelection = StockQtySelection.of(article, null, null);
			}
		}
	}
	
	/**
	 * A position with no article, no number and an empty qty counts as empty, even if it has text
	 * or a price.
	 */
	public boolean isEmpty() {
		return this.article == null && StringUtils.isEmpty(this.number) && EmptyObjects.isEmpty(this.qty);
	}
	
	/**
	 * Example: pos 3, posInGroup 2 and text "Chair" render as "3.2 - Chair". An articlePart has no
	 * position text and renders as just its text.
	 */
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		String positionText = getPositionText();
		if (positionText != null) {
			s.append(positionText);
		}
		if (text != null) {
			if (!s.isEmpty()) {
				s.append(" - ");
			}
			s.append(text);
		}
		return s;
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// An empty sale position is skipped only if every position after it is also empty. With
		// [A, empty, empty], both empties return no messages. With [empty, A], the first is still
		// validated.
		if (isEmpty() && this instanceof SalePosition) {
			List<POS> positions = getDocument().positions;
			int i = positions.indexOf(this);
			// empty positions at the end of the list are not validated
			while (i < positions.size() && positions.get(i).isEmpty()) {
				i++;
			}
			if (i > 0 && i >= positions.size()) {
				return messages;
			}
		}
		
		// When articleNotEmpty() is true, an article reference is required, and with one present
		// number, text, qty and price must be filled. Otherwise text, qty and price are required,
		// except on invoice positions and on the sole position of a project sale.
		if (this.type == PositionType.article) {
			if (articleNotEmpty()) {
				if (this.article == null) {
					messages.add(Validation.createEmptyValidationMessage(getKeys().article));
				} else {
					Validation.validateNotEmpty(this, messages, 
						getKeys().number,
						getKeys().text,
						getKeys().qty,
						getKeys().getDisplayPrice()
						);
				}
			} else if (!((this instanceof InvoicePosition) || (this instanceof SalePosition sp && sp.getDocument().saleType == Sale.SaleType.project && sp.getDocument().positions.size() == 1))) {
				Validation.validateNotEmpty(this, messages, 
						getKeys().text,
						getKeys().qty,
						getKeys().getDisplayPrice()
				);
			}
		} 
		validateReduction(messages);
		return messages;
	}
	
	/**
	 * A reduction must be valid and non-negative. A percent may not exceed 100, and an amount may
	 * not exceed the display value; for example, an amount of 50 on a value of 40 is rejected. For
	 * the percent type the message is attached to the reductionPercent key, so it shows on the
	 * field the user edits.
	 */
	protected void validateReduction(List<ValidationMessage> messages) {
		if (this.reductionType != null) {
			BigDecimal key = this.reductionType == ReductionType.reductionPercent ? getKeys().getReductionPercent() : getKeys().reduction;
			if (InvalidValues.isValid(this.reduction)) {
				if (this.reduction.signum() < 0
						|| (this.reductionType == ReductionType.reductionPercent && this.reduction.compareTo(Calculation.HUNDRED) > 0)
						|| (this.reductionType == ReductionType.reductionAmount && InvalidValues.isValid(getDisplayValue()) && this.reduction.compareTo(getDisplayValue()) > 0)
						) {
					messages.add(Validation.createInvalidValidationMessage(key));
				}
			} else {
				messages.add(Validation.createInvalidValidationMessage(key));
			}
		}
	}

	/**
	 * True for a group header and for each member of a group. groupElement below is true for
	 * members only.
	 */
	public boolean group() {
		return this.type == PositionType.group || this.posInGroup != null && this.posInGroup > 0;
	}
	
	public boolean groupElement() {
		return this.posInGroup != null && this.posInGroup > 0;
	}
	
	/**
	 * A null posInGroup is treated like 0, meaning top level.
	 */
	public boolean topLevel() {
		return this.posInGroup == null || this.posInGroup == 0;
	}

	public void setArticle(Article article, BigDecimal qty) {
		setArticle(PositionArticle.of(article), qty);
	}
	
	/**
	 * Overwrites number, text, qty, price and the VAT fields from the article. The price depends
	 * on qty and document, and the VAT rate is resolved by the document from the article base's
	 * vat, so getDocument() must already be set.
	 */
	public void setArticle(PositionArticle article, BigDecimal qty) {
		this.type = PositionType.article;
		this.article = article;
		this.number = article.number;
		this.text = article.name;
		this.qty = qty;
		this.price = article.getPrice(qty, getDocument());
		this.vatPercent = getDocument().getVatPercent(article.articleBase.vat);
		this.vatIncluded = article.articleBase.priceInclVat();
	}
	
	/**
	 * On the Keys key object (the $ instance) this returns a method key, so the framework can bind
	 * the computed property; the other getters below follow the same pattern. Example value: qty 3
	 * with a unit rendering as "kg" gives "3 kg".
	 */
	public String getQtyUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyUnit");
		} else {
			StringBuilder s = new StringBuilder();
			s.append(Rendering.render(qty, Keys.getProperty(getKeys().qty)));
			if (article != null && article.articleBase.articleUnit != null) {
				s.append(" ").append(article.articleBase.articleUnit.render());
			}
			return s.toString();
		}
	}
	
	/**
	 * Unlike hasArticle, hasCharge and hasSerie read the full ArticleBase, which is loaded from
	 * Backend on first use.
	 */
	public boolean hasArticle() {
		return article != null && article.articleBase.isArticle();
	}

	public boolean hasCharge() {
		return article != null && article.articleBase.hasCharges();
	}

	/**
	 * TODO Add to document?<br>
	 * What is to view/edit in article?<br>
	 * Hint: Article has minQty and maxQty.<br>
	 */
	
	public boolean hasSerie() {
		return article != null && article.articleBase.getSerialNumberHandling() != null;
	}
	
	/**
	 * Gives a group header its own editable property, backed by the same text field.
	 */
	@Size(1023)
	public String getGroupText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "groupText");
		} else {
			return text;
		}
	}
	
	public void setGroupText(String text) {
		this.text = text;
	}

	public boolean vatPercentTextVisible() {
		return Boolean.TRUE.equals(vatPercentTextVisible);
	}

	@Visible("vatPercentTextVisible")
	public String getVatPercentText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "vatPercentText", getKeys().vatPercent);
		} else {
			return Rendering.render(this.vatPercent, Keys.getProperty(SalePosition.$.vatPercent))+ "%";
		}
	}
	
	/**
	 * If the document's prices include VAT and VatMethod.hasVat reports no VAT, the stored price
	 * is returned unchanged. Otherwise the price is first stripped of the rate it contains, then
	 * the wanted rate is added. Example: stored with 7.7 included and asked inclusive while
	 * getVatPercent gives 8.1, the price goes through calcPriceExcl with 7.7 and then
	 * calcPriceIncl with 8.1.
	 */
	public BigDecimal getPrice(boolean inclVat) {
		if (getDocument().pricesInclVat && !VatMethod.hasVat(getDocument())) {
			return this.price;
		}
		// A price marked as excluding VAT, or with no rate, is treated as containing a rate of 0.
		BigDecimal vatOnThisPosition = Boolean.FALSE.equals(this.vatIncluded) || this.vatPercent == null ? BigDecimal.ZERO : this.vatPercent;
		BigDecimal vatNeeded = inclVat ? getVatPercent() : BigDecimal.ZERO;
		if (vatOnThisPosition.compareTo(vatNeeded) == 0) {
			return this.price;
		} else {
			BigDecimal price = this.price;
			if (vatOnThisPosition.signum() != 0) {
				price = Calculation.calcPriceExcl(price, vatOnThisPosition);
			}
			if (vatNeeded.signum() != 0) {
				price = Calculation.calcPriceIncl(price, vatNeeded);
			}
			return price;
		}
	}
	
	/**
	 * The document's rate overrides the position's rate. If neither is set the result is 0, so
	 * callers never receive null.
	 */
	@NotNull
	public BigDecimal getVatPercent() {
		if (getDocument().vatPercent != null) {
			return getDocument().vatPercent;
		} else if (this.vatPercent != null){
			return this.vatPercent;
		} else {
			return BigDecimal.ZERO;
		}
	}
	
	/** The Price with or without vat, depending on the document */
	@Enabled("priceEnabled")
	@Decimal(2)
	public BigDecimal getDisplayPrice() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "displayPrice");
		} else {
			boolean inclVat = getDocument().pricesInclVat();
			return getPrice(inclVat);
		}
	}
	
	/**
	 * The inverse of getDisplayPrice: the user's price, given in the document's convention, is
	 * turned into the position's own convention using this.vatPercent. Example: the document shows
	 * prices excluding VAT and the position stores them inclusive, so the stored price becomes
	 * calcPriceIncl(priceByUser, vatPercent).
	 */
	public void setDisplayPrice(BigDecimal priceByUser) {
		this.price = priceByUser;
		boolean documentVatIncluded = getDocument().pricesInclVat();
		boolean vatIncluded = !Boolean.FALSE.equals(this.vatIncluded);
		if (documentVatIncluded) {
			if (vatIncluded) {
				this.price = priceByUser;
			} else {
				this.price =  Calculation.calcPriceExcl(this.price, this.vatPercent);
			}
		} else {
			if (vatIncluded) {
				this.price = Calculation.calcPriceIncl(this.price, this.vatPercent);
			} else {
				this.price = priceByUser;
			}
		}
	}
	
	/**
	 * The value depends on the type. For articles it is qty × display price. For totalAmount it is
	 * the gap to the target total; for example, a sum of 980 with a price of 1000 gives 20. For
	 * totalReductionAmount it is the negated price. For a group it is the sum of its members. Text
	 * and part positions have no value (null), and the other types give 0.
	 */
	@Decimal(2)
	public BigDecimal getDisplayValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "displayValue", getKeys().qty, getKeys().getDisplayPrice());
		} else if (type == PositionType.article || type == PositionType.articleReturned) {
			return Calculation.multiply(qty, getDisplayPrice());
		} else if (type == PositionType.articlePart) {
			return null;
		} else if (type == PositionType.totalAmount) {
			return Calculation.subtract(price, getDocument().sumPositionValues());
		} else if (type == PositionType.totalReductionAmount) {
			return Calculation.subtract(BigDecimal.ZERO, price);
		} else if (type == PositionType.totalReductionPercent) {
			BigDecimal sum = getDocument().sumPositionValues();
			BigDecimal reducedSum = calcReducedSum(sum);
			return reducedSum.subtract(sum);
		} else if (type == PositionType.group) {
			BigDecimal groupValue = BigDecimal.ZERO;
			for (POS position : getDocument().positions) {
				// Group members share the header's pos. Excluding this avoids the header adding
				// its own value.
				if (position != this && Objects.equals(position.pos, this.pos)) {
					groupValue = Calculation.add(groupValue, position.getDisplayValue());
				}
			}
			return groupValue;
		} else if (type == PositionType.text) {
			return null;
		} else {
			return BigDecimal.ZERO;
		}
	}

	/**
	 * Example with qty 2 and display value 200: newPrice 90 gives 180 − 200 = −20;
	 * reductionPercent 10 gives −20; reductionAmount 15 gives −15. With no reduction type the
	 * result is 0.
	 */
	@Decimal(2)
	public BigDecimal getReductionValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionValue", getKeys().getDisplayValue(), getKeys().reductionType, getKeys().reduction, getKeys().getReductionPercent());
		} else {
			if (reductionType != null) {
				BigDecimal value = getDisplayValue();
				return switch(reductionType) {
				case newPrice -> Calculation.subtract(Calculation.multiply(qty, reduction), value);
				case reductionPercent -> Calculation.negate(Calculation.multiply(value, Calculation.divide100(reduction)));
				case reductionAmount -> Calculation.negate(reduction);
				};
			} else {
				return BigDecimal.ZERO;
			}
		}
	}
	
	@Decimal(2)
	public BigDecimal getReducedValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reducedValue", getKeys().getDisplayValue(), getKeys().getReductionValue());
		} else {
			return Calculation.add(getDisplayValue(), getReductionValue());
		}
	}
	
	/**
	 * Returns a non-null amount for summing. Groups, text and parts count 0, so group members are
	 * counted once through their own values. For a SalePosition, its return value is added to the
	 * reduced value.
	 */
	public final BigDecimal calculateValue() {
		if (type == PositionType.article || type == PositionType.articleReturned) {
			BigDecimal value = getReducedValue();
			if (value == null) {
				return BigDecimal.ZERO;
			} else {
				return value.add(this instanceof SalePosition salePosition ? salePosition.getReturnValue() : BigDecimal.ZERO);
			}
		} else if (type.isTotalModification()) {
			if (type == PositionType.totalAmount) {
				return Calculation.subtract(price, getDocument().sumPositionValues());
			} else if (type == PositionType.totalReductionAmount) {
				return Calculation.subtract(BigDecimal.ZERO, price);
			} else if (type == PositionType.totalReductionPercent) {
				BigDecimal sum = getDocument().sumPositionValues();
				BigDecimal reducedSum = calcReducedSum(sum);
				return reducedSum.subtract(sum);
			} else {
				return BigDecimal.ZERO;
			}
		} else {
			return BigDecimal.ZERO;
		}
	}
	
	/**
	 * Example: totalReductionPercent with sum 200 and reduction 12.5 gives 200 × 0.875 = 175.00,
	 * rounded up to 2 decimals. A null reduction leaves the sum unchanged, so the position's value
	 * is 0. Any type other than the three total modifications throws.
	 */
	public BigDecimal calcReducedSum(BigDecimal sum) {
		Objects.requireNonNull(sum);
		return switch (type) {
			case totalReductionPercent ->
					reduction != null ? sum.multiply(BigDecimal.ONE.subtract(Calculation.divide100(reduction))).setScale(2, RoundingMode.UP) : sum;
			case totalReductionAmount -> sum.subtract(price);
			case totalAmount -> price;
			default -> throw new IllegalArgumentException("calcReducedSum darf nicht aufgerufen werden f\u00fcr: " + type);
		};
	}
	
	/**
	 * Expects pos and posInGroup to be non-null. A null type sorts before the other position.
	 */
	@Override
	public int compareTo(POS o) {
		int result = pos.compareTo(o.pos);
		if (result != 0) {
			return result;
		}
		result = posInGroup.compareTo(o.posInGroup);
		if (result != 0) {
			return result;
		}
		if (type == null) {
			return -1;
		} else if (o.type == null) {
			return 1;
		} else {
			return type.compareTo(o.type);
		}
	}

	/**
	 * Exposes the same reduction field as a percent, with its own size and decimal format.
	 */
	@Size(3)
	@Decimal(value = 1, minDecimals = 0)
	public BigDecimal getReductionPercent() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionPercent", getKeys().reduction);
		} else {
			return reduction;
		}
	}
	
	public void setReductionPercent(BigDecimal reduction) {
		this.reduction = reduction;
	}
	
	public boolean hasVariations() {
		return article != null && article.hasVariations();
	}
	
	/**
	 * The choices are the variations sharing the article base and name. The selected entry is the
	 * one whose id equals the current article's id, or null if none matches.
	 */
	@Enabled("hasVariations")
	public Selection<ArticleVariationView> getSelectionVariation() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "selectionVariation", getKeys().article);
		} else {
			if (article != null) {
				List<ArticleVariationView> variations = article.getVariations();
				ArticleVariationView selectedValue = variations.stream().filter(v -> v.id.equals(article.id)).findFirst().orElse(null);
				return new Selection<>(selectedValue, variations);
			} else {
				return null;
			}
		}
	}
	
	/**
	 * Replaces only the article reference with a fresh view of the read Article. Number, text and
	 * price are not updated here, and a null selection or value is ignored.
	 */
	public void setSelectionVariation(Selection<ArticleVariationView> selection) {
		if (selection != null && selection.selectedValue != null) {
			Article article = Backend.read(Article.class, selection.selectedValue.id);
			// TODO is there a better way to set article. View-Logic in Model ???
			this.article = ViewUtils.view(article, new PositionArticle());
		}
	}
	
	/** The price can only be edited on article positions. */ 
	public boolean priceEnabled() {
		return this.type == PositionType.article;
	}

	/**
	 * Examples: pos 4 gives "4", and pos 4 with posInGroup 2 gives "4.2". A null or non-positive
	 * pos, or a part position, gives null.
	 */
	@Size(255)
	public String getPositionText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "positionText");
		} else {
			if (pos == null || pos <= 0 || type == PositionType.articlePart) {
				return null;
			} else if (posInGroup == null || posInGroup == 0) {
				return pos.toString();
			} else {
				return pos + "." + posInGroup;
			}
		}
	}
	
	public abstract Account getAccount();
	
	/**
	 * The new pos is the highest positive pos plus one; for pos values 1, 2 and 5 it gets 6. If
	 * the last entry is a total modification, the new position goes just before it, so totals stay
	 * at the end.
	 */
	public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void addPosition(List<T> positions, T newPosition) {
		Objects.requireNonNull(newPosition.type);
		newPosition.pos = positions.stream().map(p -> p.pos).filter(pos -> pos != null && pos > 0).reduce(0, Math::max) + 1;

		boolean hasTotalModification = !positions.isEmpty() && positions.get(positions.size() - 1).type.isTotalModification();
		if (!hasTotalModification) {
			positions.add(newPosition);
		} else {
			positions.add(positions.size() - 1, newPosition);
		}
	}

	/**
	 * A null source simply appends.
	 */
	public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void insertPosition(List<T> positions, T newPosition, T source, boolean after) {
		Objects.requireNonNull(newPosition.type);
		if (source == null) {
			addPosition(positions, newPosition);
		} else {
			int plus = after ? 1 : 0;
			int index = positions.indexOf(source) + plus;
			// Inside a group the new entry takes source's pos and the next posInGroup, and the
			// members from the insert index on move up by one. Example: inserting after 3.2 in
			// 3.1, 3.2, 3.3 gives new 3.3, and the old 3.3 becomes 3.4.
			if (source.groupElement()) {
				newPosition.pos = source.pos;
				newPosition.posInGroup = source.posInGroup + plus;
				int i = index;
				while (i < positions.size() && positions.get(i).pos.equals(source.pos)) {
					positions.get(i).posInGroup++;
					i++;
				}
			} else {
				// At top level the new pos is the highest positive pos up to and including source,
				// plus one when inserting after. Every later positive pos is then incremented.
				// Example: after 2 in 1, 2, 3 the new entry gets 3 and the old 3 becomes 4;
				// inserting before 2 gives the new entry 2 and the source 3.
				newPosition.pos = positions.subList(0, positions.indexOf(source) + 1).stream().map(p -> p.pos).filter(pos -> pos != null && pos > 0).reduce(0, Math::max) + plus;
				newPosition.posInGroup = 0;
				int i = index;
				while (i < positions.size()) {
					if (positions.get(i).pos > 0) {
						positions.get(i).pos++;
					}
					i++;
				}
			}
			positions.add(index, newPosition);
		}
	}
	
	/**
	 * The scan finds the last consecutive entry sharing the group's pos. Example: with 4.1 and
	 * 4.2, atEnd gives 4.3. Otherwise the new entry becomes 4.1 and the old members become 4.2 and
	 * 4.3.
	 */
	public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void insertPositionInGroup(List<T> positions, T newPosition, T group, boolean atEnd) {
		Objects.requireNonNull(group);
		Objects.requireNonNull(newPosition.type);
		int indexGroup = positions.indexOf(group);
		int i = indexGroup;
		while (i < positions.size() - 1 && positions.get(i + 1).pos.equals(group.pos)) {
			i++;
		}
	
		newPosition.pos = group.pos;
		if (!atEnd) {
			// insert directly below group
			newPosition.posInGroup = 1;
			
			for (int j = indexGroup + 1; j <= i; j++) {
				positions.get(j).posInGroup++;
			}
			
			positions.add(indexGroup + 1, newPosition);
		} else {
			newPosition.posInGroup = positions.get(i).posInGroup + 1;
			positions.add(i + 1, newPosition);
		}
	}
	
	/**
	 * Finds the entry by identity, not equals, so the exact instance must be in the list.
	 */
	public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void deletePosition(List<T> positions, T position) {
		int i = 0;
		for (; positions.get(i) != position; i++);
		
		int pos = positions.get(i).pos;
		int posInGroup = positions.get(i).posInGroup;
		
		boolean isMain = posInGroup == 0;
		// Deleting a top-level entry also removes every following entry with the same pos, such as
		// a group's members, and then decrements the pos of all later entries.
		if (isMain) {
			// remove whole group if it is group
			// FIXME remove rebate/charge?
			while (i < positions.size() && positions.get(i).pos == pos) {
				positions.remove(i);
			}
			
			while (i < positions.size()) {
				positions.get(i).pos--;
				i++;
			}
		} else {
			// Deleting a member renumbers the following members of its group. Example: deleting
			// 3.1 from 3.1, 3.2 makes the old 3.2 into 3.1.
			positions.remove(i);
			while (i < positions.size() && positions.get(i).pos == pos) {
				positions.get(i).posInGroup--;
				i++;
			}
		}
	}
	
	/**
	 * Moves the position together with the articlePart entries directly after it, so they stay
	 * behind their main article.
	 */
	public static <DOCUMENT extends BusinessDocument<DOCUMENT, T>, T extends BusinessPosition<T, DOCUMENT>> void movePosition(List<T> positions, T position, T source, boolean after) {
		int index = positions.indexOf(position);
		int partCount = 0;
		// scan for parts. They are not allowed to be removed and therefore
		// also not moved. They will always stay directly after the main
		// article. Not sure this is clever, but ok for the moment
		while (index + partCount < positions.size() - 1 && positions.get(index + partCount + 1).type == PositionType.articlePart) {
			partCount++;
		}
		// The parts are copied into a new list before deletePosition. A subList view stops being
		// valid once the backing list is structurally changed.
		List<T> parts = partCount > 0 ? new ArrayList<>(positions.subList(index + 1, index + 1 + partCount)) : List.of();
		
		deletePosition(positions, position);
		positions.removeAll(parts);
		insertPosition(positions, position, source, after);
		index = positions.indexOf(position);
		positions.addAll(index + 1, parts);
	}

	/**
	 * The reference kept in a position. getArticle loads the full Article and caches it, and
	 * reloads it whenever id no longer matches the cached article.
	 */
	public static class PositionArticle extends Article.ArticleRef {
		public static final PositionArticle $ = Keys.of(PositionArticle.class);

		public ArticleBaseRef articleBase;

		private transient Article article;
		private transient List<ArticleVariationView> variations;

		public PositionArticle() {
		}

		/**
		 * Copies the view fields from the article and keeps the article as the cache, so the first
		 * getArticle call needs no read.
		 */
		public PositionArticle(Article article) {
			ViewUtils.view(article, this);
			this.article = article;
			this.id = article.id;
		}

		public Article getArticle() {
			if (this.article == null || !this.article.id.equals(this.id)) {
				this.article = Backend.execute(new ReadEntityTransaction<>(Article.class, this.id), true);
				// Variations depend on the loaded article, so they are cleared whenever it is
				// reloaded.
				variations = null;
			}
			return this.article;
		}

		public BigDecimal getPrice(BigDecimal qty, BusinessDocument<?, ?> document) {
			return getArticle().getPrice(qty, document);
		}

		/**
		 * Queries the variations at most once per loaded article. They are the articles sharing
		 * this article's base and name.
		 */
		private List<ArticleVariationView> updateVariations() {
			getArticle();
			if (this.variations == null && this.article != null) {
				this.variations = Backend.find(ArticleVariationView.class, By.field(Article.$.articleBase, article.articleBase).and(By.field(Article.$.name, article.name)));
			}
			return this.variations;
		}

		public List<ArticleVariationView> getVariations() {
			updateVariations();
			return this.variations;
		}

		/**
		 * A variation choice is offered only when more than one is found.
		 */
		public boolean hasVariations() {
			updateVariations();
			return this.variations != null && this.variations.size() > 1;
		}

		/**
		 * To simplify access to the "unpacked" article in many places
		 * 
		 * @return the real article to count this as amount or the package article itself
		 */
		public Article.ArticleRef getUnpackedArticle() {
			// For a package this returns its part's reference, which is what counts as quantity;
			// otherwise it returns this reference.
			Article article = getArticle();
			if (article.isPackage()) {
				return article.getPackagePart().part;
			} else {
				return this;
			}
		}

		public static PositionArticle of(Article article) {
			return new PositionArticle(article);
		}
	}

	/**
	 * A view of ArticleBase holding the fields used for pricing, VAT and accounts. Other
	 * properties are read through getArticleBase, which loads the entity once and keeps it even if
	 * id later changes.
	 */
	public static class ArticleBaseRef implements View<ArticleBase> {
		public static final ArticleBaseRef $ = Keys.of(ArticleBaseRef.class);

		public Integer id;
		public ArticleBase.ArticleType type = ArticleBase.ArticleType.article;

		public ArticleUnit articleUnit;

		public VatType vatType;
		public Vat vat;

		public Account accountRevenue;
		public Account accountExpense;

		private transient ArticleBase articleBase;

		public boolean isArticle() {
			return this.type == ArticleBase.ArticleType.article;
		}

		/**
		 * Anything other than VatType.excluded, including a null vatType, counts as a price that
		 * includes VAT.
		 */
		public boolean priceInclVat() {
			return this.vatType != VatType.excluded;
		}

		private ArticleBase getArticleBase() {
			if (this.articleBase == null) {
				this.articleBase = Backend.execute(new ReadEntityTransaction<>(ArticleBase.class, this.id), true);
			}
			return this.articleBase;
		}

		public boolean hasCharges() {
			return getArticleBase().hasCharges();
		}

		public boolean stockable() {
			return getArticleBase().stockable();
		}

		public ArticleBase.SerialNumberHandling getSerialNumberHandling() {
			return getArticleBase().serialNumberHandling;
		}

		public BigDecimal getMinQty() {
			return getArticleBase().minQty;
		}
	}

	/**
	 * Rendered by its variant in the selection. The id is matched against the position's article
	 * and used to read the chosen Article.
	 */
	public static class ArticleVariationView implements View<Article>, Rendering {
		public static final ArticleVariationView $ = Keys.of(ArticleVariationView.class);

		public String variant;
		public Integer id;

		@Override
		public CharSequence render() {
			return variant;
		}
	}
}

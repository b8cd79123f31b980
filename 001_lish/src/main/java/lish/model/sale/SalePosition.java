/*
 * Models one line of a sale: the revenue account it is booked to, delivered and invoiced
 * quantities, a computed base-currency value and transient return fields. setDocument gives new
 * positions a default account, and setArticle replaces it with the article's revenue account. As a
 * result, the account reflects whichever of the two calls ran last with something to set.
 * updateValue is driven by Sale.updatePositionValues, and validate adds serial-number and account
 * checks to the inherited rules.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.article.ArticleBase;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;

public class SalePosition extends BusinessPosition<SalePosition, Sale> implements Validation {

	public static final SalePosition $ = Keys.of(SalePosition.class);

	@NotEmpty
	public Sale sale;

	public Boolean optional = false;

	@Comment("Je nach Typ des Artikels k\u00f6nnte das eine Charge, ein Verleih(Rent), ein Service oder etwas anderes sein. Bei returnedArticle Position ist es der Verweis auf die Position die returniert wurde")
	public Long specificId;

	@Decimal(value = 3, minDecimals = 0)
	@Comment("Kann die ausgelieferte Menge sein oder die erledigte Menge (bei Service)")
	public BigDecimal qtyDone;

	@Comment("Wird bei Verrechnung \u00fcber Positionen hochgezez\u00e4hlt. Wenn ein Teilbetrag des Auftrages verrechnet wird kann dieser Wert eventuell nicht bestimmt werden. Auch bei Stornierungen kann dieser Wert ev nicht berechnet werden. Dieser Wert ist somit nur informativ und darf nicht f\u00fcr weitere Berechnungen verwendet werden.")
	public BigDecimal qtyInvoiced = BigDecimal.ZERO;

	@Decimal(2)
	@Comment("Der fertig berechnete Wert dieser Position. Ist immer in Basisw\u00e4hrung nicht wie die anderen Werte, die in W\u00e4hrung des Verkaufs angegeben sind. Auch Total-Rabatte sind hier eingerechnet!")
	public BigDecimal value;

	@Visible(value = "accountVisible")
	public Account account;

	public transient List<DeliveryPosition> deliveryPositions;

	@Decimal(value = 3, minDecimals = 0)
	public transient BigDecimal qtyReturn;

	@Visible(value = "hasQtyReturn")
	@Decimal(2)
	public transient BigDecimal priceReturn;

	public boolean accountVisible() {
		// The account column shows only when the owning sale books revenue per position. A
		// position without a sale hides it.
		return sale != null && sale.accountByPosition;
	}

	public SalePosition() {
	}

	@Override
	public SalePosition getKeys() {
		return $;
	}

	@Override
	public SalePosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		}
		return this;
	}

	@Override
	public Sale getDocument() {
		return sale;
	}

	@Override
	public void setDocument(Sale sale) {
		this.sale = sale;
		
		// all new positions will get the default account (may be overwritten by UI)
		if (account == null)
			account = Account.get().revenueUnspecified;
	}

	@Override
	public void setArticle(PositionArticle article, BigDecimal qty) {
		super.setArticle(article, qty);
		if (article != null) {
			// Any non-null article overwrites the current account with that article's revenue
			// account. Clearing the article keeps the old account.
			this.account = article.articleBase.accountRevenue;
		}
	}
	
	@Visible(value = "hasQtyReturn")
	@Size(255)
	public transient String retour = "Retour";

	@Visible(value = "hasQtyReturn")
	@Decimal(2)
	public BigDecimal getReturnValue() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "returnValue", qtyReturn, priceReturn);
		}
		// A return is booked as a negative amount, for example 2 × 15.00 gives -30.00. Without a
		// return quantity or a return price the result is zero.
		if (hasQtyReturn() && priceReturn != null)
			return Calculation.multiply(qtyReturn, priceReturn).negate();
		else
			return BigDecimal.ZERO;
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// The inherited checks come first, then the serial numbers. An account is required only on
		// article-type rows.
		messages.addAll(super.validate());
		
		validateSerialNumbers(messages, $.serialNumbers, serialNumbers, availableSerialNumbers);

		if (type == PositionType.article) {
			Validation.validateNotEmpty(this, messages, $.account);
		}
		return messages;
	}
	
	@Override
	public boolean serialNumbersVisible() {
		ArticleBase.SerialNumberHandling serialNumberHandling = getSerialNumberHandling();
		// Serial numbers are shown only for a non-empty quantity on an article whose serial-number
		// handling is set and is not none.
		return !EmptyObjects.isEmpty(qty) && (serialNumberHandling != null && serialNumberHandling != ArticleBase.SerialNumberHandling.none);
	}
	
	public boolean hasQtyReturn() {
		return !EmptyObjects.isEmpty(qtyReturn);
	}

	public void updateValue(BigDecimal reductionFactor) {
		// The display value is scaled by the sale's reduction factor and converted with the
		// exchange rate of the sale's currency. For example, 100 × 0.9 = 90, and at a rate of 1.1
		// that gives 99.
		value = Calculation.multiply(getDisplayValue(), reductionFactor);
		// convert from document currency to base currency
		BigDecimal exchangeRate = ExchangeRate.get(getDocument().currency);
		value = Calculation.multiply(value, exchangeRate);
		// When the sale's prices exclude VAT, including when the flag is null, the position's VAT
		// percent is added. The stored value therefore always includes VAT.
		if (!Boolean.TRUE.equals(getDocument().pricesInclVat)) {
			value = Calculation.calcPriceIncl(value, getVatPercent());
		}
	}
	
	@Override
	public Account getAccount() {
		return account;
	}

}

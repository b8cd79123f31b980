/*
 * A bill line that keeps one stored amount, price, which serves as price and value at once, with
 * vatIncluded telling whether that amount is gross. Each getter first checks Keys.isKeyObject. On
 * the key object it returns a method key naming the fields the property depends on; on a real
 * object it computes from the fields. The gross and net getters convert with vatPercent only when
 * the stored amount is on the other side. The matching setters store the amount and flip
 * vatIncluded, so the last setter called decides which side is stored.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Signed;
import org.minimalj.model.validation.ValidationMessage;

public class BillPosition extends BusinessPosition<BillPosition, Bill> {

    public static final BillPosition $ = Keys.of(BillPosition.class);

    @Override
    public BillPosition getKeys() {
        return $;
    }
    
    @Override
    public BillPosition getPosition() {
        // A real position is its own position.
        return Keys.isKeyObject(this) ? Keys.methodOf(this, "position") : this;
    }

    @Override
    public Bill getDocument() {
        return bill;
    }
    
    @Override
    public void setDocument(Bill document) {
        this.bill = document;
    }

    @NotEmpty
    public Bill bill;
    
    
    /**
     * Unlike BillTotalPosition.account, this account is optional and is returned unchanged by
     * getAccount.
     */
    public Account account;

    @Override
    @Decimal(2)
    public BigDecimal getReductionValue() {
        // Bill lines carry no reduction, so real objects always report zero.
        return Keys.isKeyObject(this) ? Keys.methodOf(this, "reductionValue") : BigDecimal.ZERO;
    }

    @Decimal(2)
    @Signed
    public BigDecimal getPrice() {
        return Keys.isKeyObject(this) ? Keys.methodOf(this, "price", $.price) : price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    @Decimal(2)
    @Signed
    public BigDecimal getValue() {
        // Value and price are the same field, so setValue(x) followed by getPrice() returns x.
        return Keys.isKeyObject(this) ? Keys.methodOf(this, "value", $.price) : price;
    }

    public void setValue(BigDecimal value) {
        price = value;
    }

    @Decimal(2)
    public BigDecimal getValueInclVat() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "valueInclVat", $.price, $.vatPercent, $.vatIncluded);
        }
        // Example: price 119 with vatIncluded true returns 119. Price 100 with vatIncluded false
        // and 19% returns calcPriceIncl(100, 19).
        return vatIncluded ? price : Calculation.calcPriceIncl(price, vatPercent);
    }

    /**
     * Storing a gross amount marks the line as VAT-inclusive, so getValueExclVat will afterwards
     * derive the net amount from it.
     */
    public void setValueInclVat(BigDecimal value) {
        price = value;
        vatIncluded = true;
    }

    @Decimal(2)
    public BigDecimal getValueExclVat() {
        if (Keys.isKeyObject(this)) {
            return Keys.methodOf(this, "valueExclVat", $.price, $.vatPercent, $.vatIncluded);
        }
        return vatIncluded ? Calculation.calcPriceExcl(price, vatPercent) : price;
    }

    public void setValueExclVat(BigDecimal value) {
        price = value;
        vatIncluded = false;
    }

    @Override
    public boolean articleNotEmpty() {
        // Artikel bei Bill sind optional
        return false;
    }

    @Override
    public Account getAccount() {
        return account;
    }

    @Override
    public List<ValidationMessage> validate() {
        // A null result means the line never reports validation messages.
        return null;
    }
}

/*
 * One amount line of a bill for a single account and VAT rate, storing both net and gross amounts
 * next to the rate. VAT is not stored but derived as the difference between the two amounts.
 * Validation rejects rates of 100 or more and then checks that the net amount, rate and gross
 * amount agree through Calculation.plausible.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class BillTotalPosition implements Validation{
    
    public static final BillTotalPosition $ = Keys.of(BillTotalPosition.class);

    /**
     * Transient back-reference to the owning bill; Bill sets it when it creates positions.
     */
    public transient Bill bill;

    @NotEmpty
    public Account account;
    
    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal valueExclVat;
    @Decimal(2)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal valueInclVat;    

    @Decimal(value = 2, minDecimals = 1)
    @NotEmpty(zeroAllowed = true)
    public BigDecimal vatPercent;

    public BigDecimal getVat() {
        // Example: gross 119 and net 100 give a VAT of 19.
        return Calculation.subtract(valueInclVat, valueExclVat);
    }

    public List<ValidationMessage> validate() {
        // A rate is range-checked only when it holds a valid value; 100 or more is rejected before
        // plausibility is tested.
        if (InvalidValues.isValid(vatPercent) && vatPercent.compareTo(Calculation.HUNDRED)>=0) {
            return List.of(Validation.createInvalidValidationMessage($.vatPercent));
        }
            // An implausible combination marks both the net amount and the rate as invalid, while
            // null means the line is valid.
            return !Calculation.plausible(valueExclVat, vatPercent, valueInclVat)
                    ? List.of(
                        Validation.createInvalidValidationMessage($.valueExclVat),
                        Validation.createInvalidValidationMessage($.vatPercent))
                    : null;
    }
}

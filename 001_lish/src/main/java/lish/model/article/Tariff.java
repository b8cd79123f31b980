/*
 * Price category that derives a price from a base amount: the amount chosen by base is multiplied
 * by multiplier and then rounded with centRounding and rounding. The specialPrice base has no
 * formula, so hasFormula hides those fields through @Visible and calc returns its input unchanged.
 * getFormula renders the rule as short text, and validate rejects a negative multiplier.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Code;

import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

/**
 * Stamm der Preiskategorien 
 */
public class Tariff extends Code implements Validation {
	public static final Tariff $ = Keys.of(Tariff.class);
	
	public Integer id;

	public enum TariffBase {
		uvp, price, purchasePrice, specialPrice
	}

	@NotEmpty
	public TariffBase base = TariffBase.price;
	
	@NotEmpty
	@Decimal(3)
	@Visible("hasFormula")
	public BigDecimal multiplier = BigDecimal.ONE;
	
	@NotEmpty
	@Visible("hasFormula")
	public Settings.CentRounding centRounding = Settings.CentRounding.to5Cent;
	
	@NotEmpty
	@Visible("hasFormula")
	public Settings.Rounding rounding = Settings.Rounding.down;
	
	/** null = Hauptwährung */
	@Size(3)
	@Visible("hasFormula")
	public String currency = null;

	
	public boolean hasFormula() {
		return base != TariffBase.specialPrice;
	}

	public String getFormula() {
		// On the $ key object this returns the key of the derived formula property, declared as
		// depending on base, multiplier, centRounding and rounding.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "formula", base, multiplier, centRounding, rounding);
		}
		
		if (base == TariffBase.specialPrice) {
			return Resources.getString("TariffBase.specialPrice");
		}
		
		StringBuilder s = new StringBuilder();
		
		String amountString;
		switch (base) {
		case uvp: amountString = "UVP"; break;
		case price: amountString = "VP"; break;
		case purchasePrice: amountString = "EKP"; break;
		default: amountString = "";
		}
		s.append(amountString);
		// compareTo ignores scale, so a multiplier of 1 or 1.00 is left out; for example
		// purchasePrice, 1.5, down, to5Cent gives "EKP * 1.5, " then the text for down, then " auf
		// 0.05".
		if (multiplier != null && multiplier.compareTo(BigDecimal.ONE) != 0) {
			s.append(" * ");
			s.append(multiplier.toPlainString());
		}

		if (rounding != null && centRounding != null) {
			s.append(", ");
			s.append(EnumUtils.getText(rounding)).append(" auf ");
			String value;
			switch (centRounding) {
			case to1Cent: value="0.01"; break;
			case to5Cent: value="0.05"; break;
			case to10Cent: value="0.10"; break;
			case to100Cent: value="1.00"; break;
			default: value = "";
			}
			s.append(value);
		}
		
		return s.toString();
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();

		// A zero multiplier passes; only a negative one is reported.
		if (multiplier != null && multiplier.signum() < 0) {
			messages.add(Validation.createInvalidValidationMessage($.multiplier));
		}

		return messages;
	}

	public BigDecimal calc(BigDecimal value) {
		if (value == null) return null;
		
		// Special prices are taken as entered, without multiplier or rounding.
		if (base == TariffBase.specialPrice) {
			return value;
		}

		// Rounding comes after the multiplication, so the final amount is rounded rather than the
		// input: 10.37 with multiplier 1.5 hands 15.555 to Calculation.rounding.
		value = Calculation.multiply(value, multiplier);
		value = Calculation.rounding(value, centRounding, rounding);
		
		return value;
	}

}

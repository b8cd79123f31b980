/*
 * Null-tolerant BigDecimal arithmetic for document amounts, where money results are rounded to two
 * decimals with HALF_UP and exchange-rate style ratios to six. Operands rejected by InvalidValues
 * make the basic operations return null instead of a number, so a bad input flows through as null.
 * The VAT helpers turn a percent into a fraction with divide100 and combine it with 1 through add,
 * multiply and divide, so they inherit that null behaviour. convertValue chains calcPriceExcl and
 * calcPriceIncl, and distributeRounding adjusts a list of amounts so they sum to a given total.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.repository.sql.EmptyObjects;

public class Calculation {

	public static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	public static BigDecimal nullAsZero(BigDecimal bigDecimal) {
		return bigDecimal != null ? bigDecimal : BigDecimal.ZERO;
	}

	public static BigDecimal divide(BigDecimal a, BigDecimal b) {
		if (InvalidValues.isValid(a) && InvalidValues.isValid(b)) {
			// Quotient is rounded to two decimals, e.g. 10 / 3 gives 3.33.
			return a.divide(b, 2, RoundingMode.HALF_UP);
		} else {
			return null;
		}
	}

	public static BigDecimal divideForExchangeRate(BigDecimal a, BigDecimal b) {
		if (a == null || b == null || InvalidValues.isInvalid(a) || InvalidValues.isInvalid(b)) {
			return null;
		}
		if (a.signum() == 0 && b.signum() == 0) {
			// 0 / 0 is treated as 0
			return BigDecimal.ZERO;
		} else {
			// Six decimals keep ratio precision, e.g. 1 / 3 gives 0.333333.
			return a.divide(b, 6, RoundingMode.HALF_UP);
		}
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
		return multiply(a, b, RoundingMode.HALF_UP);
	}

	public static BigDecimal multiply(BigDecimal a, BigDecimal b, RoundingMode rm) {
		if (InvalidValues.isValid(a) && InvalidValues.isValid(b)) {
			// The product is exact before setScale, so rounding happens once, e.g. 2.345 * 1 with
			// HALF_UP gives 2.35.
			return a.multiply(b).setScale(2, rm);
		} else {
			return null;
		}
	}

	public static BigDecimal divide100(BigDecimal a) {
		if (a == null || InvalidValues.isInvalid(a)) {
			return null;
		}
		// Only moves the decimal point, with no rounding: 7.7 becomes 0.077.
		return a.scaleByPowerOfTen(-2);
	}

	public static BigDecimal add(BigDecimal a, BigDecimal b) {
		if (InvalidValues.isInvalid(a) || InvalidValues.isInvalid(b)) {
			return null;
		}
		// Null counts as an absent operand, so the other one is returned; two nulls give null.
		if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		}
		return a.add(b);
	}

	public static BigDecimal subtract(BigDecimal a, BigDecimal b) {
		if (InvalidValues.isInvalid(a) || InvalidValues.isInvalid(b)) {
			return null;
		}
		if (a == null) {
			// Null minus b is -b.
			return b != null ? b.negate() : null;
		} else if (b == null) {
			return a;
		}
		return a.subtract(b);
	}

	public static BigDecimal negate(BigDecimal d) {
		if (d == null || InvalidValues.isInvalid(d)) {
			return null;
		}
		return d.negate();
	}

	public static BigDecimal calcPriceExcl(BigDecimal priceIncl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		// Gross divided by one plus the rate, e.g. 107.70 at 7.7 gives 107.70 / 1.077 = 100.00.
		return divide(priceIncl, add(BigDecimal.ONE, vatAbsolut));
	}

	public static BigDecimal calcIncludedVat(@NotNull BigDecimal priceIncl, @NotNull BigDecimal vatPercent) {
		// A zero rate returns exactly zero without going through the division.
		if (vatPercent.signum() == 0) {
			return BigDecimal.ZERO;
		}
		BigDecimal vatAbsolut = divide100(vatPercent);
		// Gross times rate over one plus rate, e.g. 107.70 * 0.077 = 8.2929, divided by 1.077
		// gives 7.70.
		return divide(priceIncl.multiply(vatAbsolut), add(BigDecimal.ONE, vatAbsolut));
	}

	public static BigDecimal calcAdditionalVat(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return multiply(priceExcl, vatAbsolut);
	}

	public static BigDecimal calcPriceIncl(BigDecimal priceExcl, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		return multiply(priceExcl, add(BigDecimal.ONE, vatAbsolut));
	}

	public static BigDecimal calcFromVat(BigDecimal vat, BigDecimal vatPercent) {
		BigDecimal vatAbsolut = divide100(vatPercent);
		// Returns the gross amount vat * (1 + r) / r; the product is already rounded to two
		// decimals, so 7.70 at 7.7 gives 8.29 / 0.077 = 107.66.
		return divide(multiply(vat, add(BigDecimal.ONE, vatAbsolut)), vatAbsolut);
	}

	public static BigDecimal calcVatPercent(BigDecimal value, BigDecimal vat) {
		// Expects a gross value: 7.70 / (107.70 - 7.70) = 0.077000, times 100 gives 7.70.
		return multiply(HUNDRED, divideForExchangeRate(vat, subtract(value, vat)));
	}

	public static BigDecimal convertValue(BigDecimal value, BigDecimal fromVatPercent, boolean fromVatIncluded, BigDecimal toVatPercent, boolean toVatIncluded) {
		toVatPercent = toVatPercent != null ? toVatPercent : BigDecimal.ZERO;
		fromVatPercent = fromVatPercent != null ? fromVatPercent : BigDecimal.ZERO;
		// Nulls were mapped to zero above, so a missing rate compares equal to 0; an unchanged
		// rate and inclusion returns the value without rounding.
		if (fromVatPercent.compareTo(toVatPercent) == 0 && fromVatIncluded == toVatIncluded) {
			return value;
		}

		BigDecimal exclVatValue;
		if (fromVatIncluded) {
			// Conversion always passes through the net amount, e.g. 107.70 incl. 7.7 becomes
			// 100.00, and with toVatIncluded false that is the result.
			exclVatValue = calcPriceExcl(value, fromVatPercent);
		} else {
			exclVatValue = value;
		}

		BigDecimal convertedValue;
		if (toVatIncluded) {
			convertedValue = calcPriceIncl(exclVatValue, toVatPercent);
		} else {
			convertedValue = exclVatValue;
		}

		return convertedValue;
	}

	public static BigDecimal calcPositionValue(BigDecimal qty, BigDecimal price, BigDecimal reductionPercent) {
		BigDecimal value = multiply(qty, price);
		return applyReduction(value, reductionPercent);
	}

	public static BigDecimal applyReduction(BigDecimal value, BigDecimal reductionPercent) {
		// An empty or invalid reduction means no reduction at all.
		if (EmptyObjects.isEmpty(reductionPercent) || InvalidValues.isInvalid(reductionPercent)) {
			return value;
		}
		// Reduction from 0 to 100
		if (reductionPercent.signum() < 0) {
			reductionPercent = BigDecimal.ZERO;
		} else if (reductionPercent.compareTo(Calculation.HUNDRED) > 0) {
			reductionPercent = Calculation.HUNDRED;
		}
		// Clamped percent applied as value * (1 - p / 100), e.g. 200 with 15 gives 200 * 0.85 =
		// 170.00.
		return multiply(value, subtract(BigDecimal.ONE, Calculation.divide100(reductionPercent)));
	}

	/** 
	 * Checks whether the value with vat roughly matches the value without vat and the tax rate.
	 * 
	 * @param valueExclVat the value without the vat
	 * @param taxRate the tax rate
	 * @param valueInclVat the value with the vat
	 */
	public static boolean plausible(BigDecimal valueExclVat, BigDecimal taxRate, BigDecimal valueInclVat) {
		// Values that cannot be checked are not reported as implausible.
		if (!InvalidValues.isValid(valueExclVat) || !InvalidValues.isValid(taxRate) || !InvalidValues.isValid(valueInclVat)) {
			return true;
		}
		BigDecimal expectedValue = calcPriceIncl(valueExclVat, taxRate);
		// Differences up to 1 from the expected value are always accepted, which also covers small
		// amounts where the ratio test is too strict.
		if (valueInclVat.subtract(expectedValue).abs().compareTo(BigDecimal.ONE) <= 0) {
			return true;
		}
		// Beyond the absolute tolerance, the expected value must lie within 10% of the given one.
		float relation = divide(expectedValue, valueInclVat).floatValue();
		return relation >= 0.9 && relation <= 1.1;
	}

	public static BigDecimal rounding(BigDecimal value, Settings.CentRounding centRounding, Settings.Rounding rounding) {
		switch (centRounding) {
		case to5Cent:
			// Rounds the fifth-count to two decimals and scales back, e.g. 1.23 / 5 = 0.246
			// becomes 0.25 with HALF_UP, times 5 gives 1.25.
			return value.divide(BigDecimal.valueOf(5), 2, rounding.getRoundingMode()).multiply(BigDecimal.valueOf(5));
		case to10Cent:
			// One decimal equals ten-cent steps, e.g. 1.23 becomes 1.2 with HALF_UP.
			return value.setScale(1, rounding.getRoundingMode());
		case to100Cent:
			return value.setScale(0, rounding.getRoundingMode());
		default:
			return value.setScale(2, rounding.getRoundingMode());
		}
	}

	public static List<BigDecimal> distributeRounding(BigDecimal total, List<BigDecimal> values) {
		// Works on a copy, so the caller's list is left unchanged.
		values = new ArrayList<>(values);
		BigDecimal sum = values.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal diff = total.subtract(sum);
		if (diff.signum() == 0) {
			return values;
		}
		// Strict comparison keeps the first of equal maxima.
		int indexMaxValue = 0;
		BigDecimal maxValue = values.get(indexMaxValue);
		for (int i = 1; i < values.size(); i++) {
			if (values.get(i).compareTo(maxValue) > 0) {
				indexMaxValue = i;
				maxValue = values.get(indexMaxValue);
			}
		}

		// Other entries are scaled by total / sum and rounded; the largest absorbs the remainder,
		// e.g. total 10.00 with 3.33, 3.33, 3.33 gives a factor near 1.001, the other two stay
		// 3.33, and the first becomes 3.34.
		BigDecimal factor = total.divide(sum, BusinessDocument.MATH_CONTEXT);
		BigDecimal used = BigDecimal.ZERO;
		for (int i = 0; i < values.size(); i++) {
			if (i != indexMaxValue) {
				BigDecimal value = values.get(i);
				BigDecimal add = multiply(value, factor).subtract(value);
				if (add.signum() == 0) {
					continue;
				}
				values.set(i, value.add(add));
				used = used.add(add);
			}
		}

		// the largest value takes the remaining difference
		values.set(indexMaxValue, values.get(indexMaxValue).add(diff.subtract(used)));

		return values;
	}
}

/*
 * Gives a VAT code its percent for a range of dates. The built-in rates are static constants, each
 * spanning whole calendar years with a null end for the rate still in force. appliesTo matches a
 * value against a year, and validateVatPercent checks a typed percent against every VatValue known
 * as a code.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.Codes;

@Comment("Prozentsatz eines Vat in einem Datumsbereich")
public class VatValue implements Code {
	public static final VatValue $ = Keys.of(VatValue.class);

	// The rates in force since 2011 are inserted as constants, like the Vat constants they refer to.
	public static final VatValue Befreit = new VatValue(Vat.Befreit, "0", null, null);

	/**
	 * The ranges of one Vat follow each other year by year: CH_Normalsatz runs 2011 to 2017, then
	 * 2018 to 2023, then is open from 2024.
	 */
	public static final VatValue CH_Normalsatz_2011 = new VatValue(Vat.CH_Normalsatz, "8.0", 2011, 2017);
	public static final VatValue CH_Normalsatz_2018 = new VatValue(Vat.CH_Normalsatz, "7.7", 2018, 2023);
	public static final VatValue CH_Normalsatz_2024 = new VatValue(Vat.CH_Normalsatz, "8.1", 2024, null);
	public static final VatValue CH_Sondersatz_2011 = new VatValue(Vat.CH_Sondersatz, "3.8", 2011, 2017);
	public static final VatValue CH_Sondersatz_2018 = new VatValue(Vat.CH_Sondersatz, "3.7", 2018, 2023);
	public static final VatValue CH_Sondersatz_2024 = new VatValue(Vat.CH_Sondersatz, "3.8", 2024, null);
	public static final VatValue CH_ReduzierterSatz_2011 = new VatValue(Vat.CH_ReduzierterSatz, "2.5", 2011, 2023);
	public static final VatValue CH_ReduzierterSatz_2024 = new VatValue(Vat.CH_ReduzierterSatz, "2.6", 2024, null);

	public static final VatValue DE_Regulaer_2007 = new VatValue(Vat.DE_Regulaer, "19", 2007, null);
	public static final VatValue DE_Ermaessigt_2007 = new VatValue(Vat.DE_Ermaessigt, "7", 2007, null);

	public static final VatValue AT_Normal_2016 = new VatValue(Vat.AT_Normal, "20", 2016, null);
	public static final VatValue AT_Ermaessigt_2016 = new VatValue(Vat.AT_Ermaessigt, "10", 2016, null);
	public static final VatValue AT_Spezial_2016 = new VatValue(Vat.AT_Spezial, "13", 2016, null);

	public Integer id;

	@NotEmpty
	public Vat vat;

	/**
	 * zeroAllowed lets a percent of 0, as in Befreit, pass the NotEmpty check.
	 */
	@NotEmpty(zeroAllowed = true)
	@Decimal(2)
	public BigDecimal percent;

	@Comment("Inklusive, leer: seit jeher")
	public LocalDate from;

	@Comment("Inklusive, leer: bis auf Weiteres")
	public LocalDate to;

	/**
	 * The private constructor below would otherwise hide the no-argument constructor, which the
	 * framework needs to create rows.
	 */
	public VatValue() {
	}

	/**
	 * Turns years into inclusive dates, 1 January of fromYear and 31 December of toYear, so 2018
	 * to 2023 covers both years fully. A null year leaves that end open.
	 */
	private VatValue(Vat vat, String percent, Integer fromYear, Integer toYear) {
		this.vat = vat;
		this.percent = new BigDecimal(percent);
		this.from = fromYear != null ? LocalDate.of(fromYear, 1, 1) : null;
		this.to = toYear != null ? LocalDate.of(toYear, 12, 31) : null;
	}

	/**
	 * VAT years are whole years: the value applies when its range touches the year.
	 */
	public boolean appliesTo(int year) {
		// Only the years are compared. For CH_Normalsatz_2018, appliesTo(2023) is true and
		// appliesTo(2024) is false. Befreit, with both ends null, applies to every year.
		return (from == null || from.getYear() <= year) && (to == null || to.getYear() >= year);
	}

	/**
	 * A percent typed in by hand must be one of the known rates, or no VAT year could be found for it
	 * (see Vat.guessVatYear).
	 */
	public static void validateVatPercent(Object object, BigDecimal vatPercentKey, List<ValidationMessage> validationMessages) {
		// The key names the property to check, for example a percent field of a position. Its
		// value is read from the given object.
		BigDecimal vatPercent = (BigDecimal) Keys.getProperty(vatPercentKey).getValue(object);
		// compareTo is used, not equals, so 8.0 and 8.00 match despite their different scales. An
		// empty percent is not checked.
		if (vatPercent != null && Codes.get(VatValue.class).stream().noneMatch(v -> v.percent.compareTo(vatPercent) == 0)) {
			// The message carries the same key the value was read from.
			validationMessages.add(Validation.createInvalidValidationMessage(vatPercentKey));
		}
	}
}

/*
 * Defines VAT category codes as a description with an optional two-letter country, including
 * predefined constants for tax-exempt and for CH, DE and AT rates. Percentages are not stored
 * here: they live in VatValue entries valid for certain years, matched to a Vat by id. getVats
 * returns active categories with the percent for a year filled in for rendering, and getVatPercent
 * looks up a single rate. guessVatYear picks the year whose rates match all percentages on a
 * business document.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.sale.Invoice;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.Codes;
import org.minimalj.util.EqualsHelper;

public class Vat implements Code, Rendering {

	public static final Vat $ = Keys.of(Vat.class);
	
	/**
	 * Has no country and keeps the default active = TRUE.
	 */
	public static final Vat Befreit = new Vat("Steuerbefreit");
	
	public static final Vat CH_Normalsatz = new Vat("Normaler Steuersatz", "CH");
	public static final Vat CH_Sondersatz = new Vat("Sondersteuersatz", "CH");
	public static final Vat CH_ReduzierterSatz = new Vat("Reduzierter Steuersatz", "CH");
	
	public static final Vat DE_Regulaer = new Vat("Regulärer Steuersatz", "DE");
	public static final Vat DE_Ermaessigt = new Vat("Ermässigter Steuersatz", "DE");

	public static final Vat AT_Normal = new Vat("Normaler Steuersatz", "AT");
	public static final Vat AT_Ermaessigt = new Vat("Ermässigter Steuersatz", "AT");
	public static final Vat AT_Spezial = new Vat("Spezieller Steuersatz", "AT");
	
	@AutoIncrement(true)
	public Integer id;
	
	@Size(2)
	@Width(50)
	public String country;

	@Size(255)
	@Width(250)
	@NotEmpty
	public String description;

	public Vat() {
	}

	public Vat(String description) {
		this.description = description;
		this.country = null;
	}

	/**
	 * Requires a country (requireNonNull); only CH categories start active, so the DE and AT
	 * constants are inactive.
	 */
	public Vat(String description, String country) {
		this.description = description;
		this.country = Objects.requireNonNull(country);
		this.active = "CH".equals(country);
	}

	/**
	 * The field initializer runs before the constructor body, so the two-argument constructor's
	 * assignment overrides this default.
	 */
	@NotEmpty
	@Width(value = 50, maxWidth = 50)
	public Boolean active = Boolean.TRUE;
	
	/**
	 * Only set in getVats on the object returned by CloneHelper.clone; render prints it when it is
	 * present.
	 */
	@Decimal(2)
	@Comment("Die Prozente sind abhängig vom Datum, daher mit Datumsbereich in VatValue gespeichert und für das Rendering zwischengespeichert")
	private transient BigDecimal percent;
	
	public boolean isActive() {
		return Boolean.TRUE.equals(active);
	}
	
	/**
	 * Uses the current calendar year.
	 */
	public static List<Vat> getVats() {
		return getVats(Year.now().getValue());
	}
	
	/**
	 * For each active category, takes the first VatValue with the same id that applies to the
	 * year. Categories without such a value are left out, so the list can be shorter than the
	 * active code list.
	 */
	public static List<Vat> getVats(int year) {
		List<Vat> vats = new ArrayList<>();
		List<VatValue> vatValues = Codes.get(VatValue.class);
		for (Vat vat : Codes.get(Vat.class)) {
			if (vat.isActive()) {
				Optional<VatValue> vatValueOptional = vatValues.stream().filter(vv -> EqualsHelper.equalsById(vv.vat, vat))
						.filter(vv -> vv.appliesTo(year)).findFirst();
				if (vatValueOptional.isPresent()) {
					Vat vatClone = CloneHelper.clone(vat);
					vatClone.percent = vatValueOptional.get().percent;
					vats.add(vatClone);
				}
			}
		}
		return vats;
	}

	/**
	 * Returns the first matching VatValue's percent, or zero when none applies, so the result is
	 * never null.
	 */
	@NotNull
	public BigDecimal getVatPercent(int year) {
		for (VatValue vatValue : Codes.get(VatValue.class)) {
			if (EqualsHelper.equalsById(this, vatValue.vat) && vatValue.appliesTo(year)) {
				return vatValue.percent;
			}
		}
		return BigDecimal.ZERO;
	}
	
	/**
	 * With percent 8.1 and "Normaler Steuersatz" this gives "8.1 - Normaler Steuersatz"; without a
	 * percent only the description is shown. toPlainString avoids exponent notation.
	 */
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		if (percent != null) {
			s.append(percent.toPlainString());
			s.append(" - ");
		}
		s.append(description);
		return s;
	}

	/**
	 * Collects the document-level and position percentages, then tries the document year, or the
	 * current year when the date is null. Next it tries the adjacent years: an Invoice checks the
	 * previous year first, while other documents check the next year first. It falls back to the
	 * document year. For example, an invoice dated 2025 whose rates are only valid in 2024 gives
	 * 2024.
	 */
	public static int guessVatYear(BusinessDocument<?, ?> document) {
		ArrayList<BigDecimal> vatPercents = new ArrayList<>();
		if (document.vatPercent != null)
			vatPercents.add(document.vatPercent);
		for (BusinessPosition<?, ? extends BusinessDocument<?,?>> position : document.positions) {
			if (position.vatPercent != null) 
				vatPercents.add(position.vatPercent);
		}

		int documentYear = document.date != null ? document.date.getYear() : LocalDate.now().getYear();
		if (matches(documentYear, vatPercents)) {
			return documentYear;
		}
		
		boolean pastFirst = document instanceof Invoice;
		if (pastFirst) {
			if (matches(documentYear -1, vatPercents)) {
				return documentYear - 1;
			} else if (matches(documentYear +1, vatPercents)) {
				return documentYear + 1;
			}
		} else {
			if (matches(documentYear +1, vatPercents)) {
				return documentYear + 1;
			} else if (matches(documentYear -1, vatPercents)) {
				return documentYear - 1;
			}
		}
		
		return documentYear;
	}
	
	/**
	 * Every percentage must equal, by compareTo and so ignoring scale (8.1 equals 8.10), some
	 * VatValue of any category that applies to the year. An empty list matches any year, so
	 * guessVatYear then returns the document year at once.
	 */
	private static boolean matches(int year, List<BigDecimal> vatPercents) {
		if (!vatPercents.isEmpty()) {
			List<VatValue> vatValues = Codes.get(VatValue.class);
			for (BigDecimal vatPercent : vatPercents) {
				boolean match = false;
				for (VatValue vatValue : vatValues) {
					if (vatValue.appliesTo(year) && vatValue.percent.compareTo(vatPercent) == 0) {
						match = true;
						break;
					}
				}
				if (!match) {
					return false;
				}
			}
		}
		return true;
	}
}

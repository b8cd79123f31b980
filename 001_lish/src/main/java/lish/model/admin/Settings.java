/*
 * Holds the tenant-wide settings as a single Code record obtained through Settings.get(), with
 * defaults for currencies, units, rounding, VAT and document creation. Some answers come from
 * Configuration instead of stored fields: externalAccounting and getRechtsform. validate() checks
 * the currency list, the country code case and the UID, passing it whether the country is CH or
 * LI.
 */
package lish.model.admin;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lish.model.address.Address;
import lish.model.common.AttributeType;
import lish.model.finance.Vat;
import lish.model.finance.VatType;
import lish.model.stock.Stock;

import org.minimalj.application.Configuration;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

public class Settings implements Code, Validation {

	public static final Settings $ = Keys.of(Settings.class);
	public static final int DEFAULT_TENANT = 100;

	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;
	
	@NotEmpty
	@Size(255)
	public String name;

	@Size(2)
	@NotEmpty
	@Enabled(value = "false")
	public String language = "de";

	@Size(2)
	@NotEmpty
	public String country = "CH";

	@Comment("Wird als Absender bei Dokumenten verwendet")
	public final Address postal = new Address();

	@Size(255)
	@Comment("Nur eine EMail erlaubt, nicht wie bei Person")
	public String email;

	@Size(1023)
	@NotEmpty
	public String activeCurrencies = "CHF,EUR,USD";

	@Size(3)
	@NotEmpty
	@Comment("Basis Währung. Kann und darf nach Erstellung nicht mehr geändert werden")
	public String currency = "CHF";

	@Size(1023)
	@NotEmpty
	public String activeUnits = "C62,KGM";

	@NotEmpty
	public Boolean barcodeNotEmpty = false;

	@Size(12)
	@Comment("Erforderlich falls MwSt")
	public String uid;

	@NotEmpty
	public VatType defaultVatType = VatType.included;

	@NotEmpty
	public Vat defaultVat = Vat.CH_Normalsatz;

	/**
	 * Defaults to false in dev mode and to true otherwise.
	 */
	@NotEmpty
	public Boolean emailNotEmpty = !Configuration.isDevModeActive();

	@NotEmpty
	public Boolean saleCustomerAddressNotEmpty = false;

	@NotEmpty
	@Comment("Wenn true -> Es muss bei jeder SalePosition ein Article referenziert werden. Positionen nur mit Freitext sind nicht erlaubt.")
	public Boolean salePositionArticleNotEmpty = false;

	@NotEmpty
	@Comment("Enthält ein Lagerplatz nur einen Artikel?")
	public Boolean oneArticleOnplace = false;

	@NotEmpty
	@Comment("Gibt es in einem Lager höchstens einen Platz pro Artikel?")
	public Boolean onePlaceForArticle = false;


	@NotEmpty
	public Boolean deliveryDateWithTime = false;
	
	@Size(64)
	public String geminiApiKey;

	public static enum DimensionUnit {
		/**
		 * For metres, scale 3 gives millimetre steps. Centimetres and millimetres use whole
		 * numbers.
		 */
		m(3, 2),
		cm(1, 0),
		mm(0, 0);
				
		private final int scale;
		private final int minDigits;
		
		private DimensionUnit(int scale, int minDigits) {
			this.scale = scale;
			this.minDigits = minDigits;
		}

		public int getScale() {
			return scale;
		}
		
		public int getMinDigits() {
			return minDigits;
		}
	}

	@NotEmpty
	public DimensionUnit dimensionUnit = DimensionUnit.cm;

	public static enum CentRounding {
		to1Cent,
		to5Cent,
		to10Cent,
		to100Cent;
	}

	@NotEmpty
	public CentRounding centRounding = CentRounding.to5Cent;

	public static enum Rounding {
		/**
		 * Each option carries the java.math rounding mode that callers obtain through
		 * getRoundingMode().
		 */
		halfUp(RoundingMode.HALF_UP),
		up(RoundingMode.UP),
		down(RoundingMode.DOWN);
				
		private final RoundingMode roundingMode;
		
		private Rounding(RoundingMode roundingMode) {
			this.roundingMode = roundingMode;
		}
		
		public RoundingMode getRoundingMode() {
			return roundingMode;
		}
	}
	
	@NotEmpty
	public Rounding rounding = Rounding.halfUp;
		
	public static enum DocumentCreateStatus {
		startDraft,
		proposeDraft,
		proposeOpen,
		proposeNothing;
	}
	
	@NotEmpty
	public DocumentCreateStatus saleCreateStatus = DocumentCreateStatus.proposeOpen;

	@NotEmpty
	public DocumentCreateStatus purchaseCreateStatus = DocumentCreateStatus.proposeOpen;

	public final Set<AttributeType> attributeTypes = new HashSet<>();

	public Stock.StockRef rootStock;

	public static Settings get() {
		return lish.model.common.Code.getInstance(Settings.class);
	}
	
	public boolean externalAccounting() {
		// True only when the configured value is exactly "true". A missing value counts as
		// "false".
		return Boolean.TRUE.toString().equals(Configuration.get("ExternalAccounting", Boolean.FALSE.toString()));
	}

	public Set<String> getActiveCurrencies() {
		// Splits on commas without trimming, then sorts and drops duplicates. "CHF,EUR,USD" gives
		// {CHF, EUR, USD}, while "CHF, EUR" gives " EUR", which validate() rejects because it has
		// four characters.
		return new TreeSet<>(Arrays.asList(activeCurrencies.split(",")));
	}
	
	public static enum Rechtsform {
		Einzelfirma,
		GmbH,
		AG;
	}
	
	public Rechtsform getRechtsform() {
		// The default is Einzelfirma. A configured name that matches no constant makes valueOf
		// throw IllegalArgumentException.
		return Rechtsform.valueOf(Configuration.get("Rechtsform", Rechtsform.Einzelfirma.name()));
	}
	
	public boolean isSwissOrLichtenstein() {
		// True when country is "CH" or "LI".
		return StringUtils.equals(country, "CH", "LI");
	}
	
	public boolean isOwnAddressComplete() {
		// The address counts as complete when names, street and city are filled. The zip code is
		// not checked.
		return !StringUtils.isEmpty(postal.names) && !StringUtils.isEmpty(postal.street) && !StringUtils.isEmpty(postal.city);
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		
		Set<String> currencies = getActiveCurrencies();
		// The base currency must be one of the active ones. Each currency check returns at the
		// first failure, so activeCurrencies gets at most one message.
		if (!currencies.contains(currency)) {
			messages.add(Validation.createInvalidValidationMessage($.activeCurrencies));
			return messages;
		}
		for (String currency : currencies) {
			// Every entry must be exactly three characters, and each must be an ASCII letter from
			// A to Z.
			if (currency.length() != 3) {
				messages.add(Validation.createInvalidValidationMessage($.activeCurrencies));
				return messages;
			}
			for (int i = 0; i < currency.length(); i++) {
				char c = currency.charAt(i);
				if (c < 'A' || c > 'Z') {
					messages.add(Validation.createInvalidValidationMessage($.activeCurrencies));
					return messages;
				}
			}
		}
		
		// A lower-case code such as "ch" is rejected. A null country is skipped here.
		if (country != null && !country.toUpperCase().equals(country)) {
			messages.add(Validation.createInvalidValidationMessage($.country));
		}
		
		UidUtils.validate($.uid, uid, isSwissOrLichtenstein(), messages);
		return messages;
	}
}

/*
 * Computes totals for priced documents. Article positions are summed, reduced by an optional
 * total-modification position kept last, split by VAT rate, and rounded with the document's cent
 * rounding. calcValues drives this: it attaches every position to this document, sums their
 * values, derives a reduction factor from the last position, groups value and VAT per rate and
 * rounds the total. getTotalLines and getVatText turn the resulting DocumentValues into display
 * rows. Several getters first check Keys.isKeyObject and return Keys.methodOf, so the framework's
 * key object can resolve them as properties without running any calculation.
 */
package lish.model.document;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Year;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.article.Tariff;
import lish.model.common.LisheaneConstants;
import lish.model.finance.Account;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatType;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;

/**
 * Ermöglicht kompliziertere Abrechnungen,
 * Rabatte und Gruppierung von einzelnen Positionen
 */
public abstract class BusinessDocument<DOC extends BusinessDocument<DOC, POS>, POS extends BusinessPosition<POS, DOC>> extends Document<DOC, POS> implements Document.DocumentWithTexts, Rendering {

	/**
	 * Precision used when calcValues divides the reduced sum by the raw sum; a ratio like 2/3
	 * becomes 0.666666666667 instead of failing on a non-terminating decimal.
	 */
	public static final MathContext MATH_CONTEXT = new MathContext(12);

	@NotEmpty
	public Boolean pricesInclVat = true;

	@NotEmpty
	@Comment("Betrag auf den gerundet wird")
	public Settings.CentRounding centRounding;

	@NotEmpty
	@Comment("Auf oder Abrunden")
	public Settings.Rounding rounding;

	@NotEmpty
	@Size(3)
	public String currency;

	public Tariff tariff; // nur manuelle optionale Auswahl. Es gibt keinen default

	@Decimal(2)
	@Enabled("valueEnabled")
	@NotEmpty(zeroAllowed = true)
	@Comment("Der berechnete Wert dieser Abrechnung. Basiert auf den Preisen, der MwSt, der Rabatte auf den Positionen und dem generellen Rabatt, gerundet")
	public BigDecimal value;

	@Decimal(value = 2, minDecimals = 1)
	@Comment("Normalerweise leer. Nur für seltene Übersteuerung des MwSt Satzes für alle Positionen. Wenn leer hat jede Position den eigenen MwSt Satz.")
	@Enabled("vatPercentEnabled")
	public BigDecimal vatPercent;

	public VatSpeciality vatSpeciality;

	public final Document.DocumentTexts documentTexts = new Document.DocumentTexts();

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@Comment("Wird aus bestehenden Positionen abgeleitet (Vat.guessVatYear) aber nicht in der DB persistiert")
	public transient Integer vatYear;

	/**
	 * Defaults to false; calcHasMoreThanOneVat and calcHasStockables compute matching values but
	 * do not assign these fields themselves.
	 */
	public transient Boolean hasMoreThanOneVat = false;
	public transient Boolean hasStockables = false; // für die Stock Qty

	public transient Boolean accountByPosition = false;

	@Enabled("send")
	public transient Selection<String> sendAddress;

	public boolean send() {
		return getDocumentStatus() != DocumentStatus.draft;
	}

	@Override
	public void init() {
		// Document defaults are taken from Settings; prices count as VAT-inclusive unless the
		// default VAT type is excluded.
		super.init();
		this.currency = Settings.get().currency;
		this.centRounding = Settings.get().centRounding;
		this.rounding = Settings.get().rounding;
		this.pricesInclVat = Settings.get().defaultVatType != VatType.excluded;
		this.vatYear = Year.now().getValue();
	}

	public void init(Person person) {
		// init() runs first, so a non-empty person currency overrides the currency from Settings
		// rather than being overwritten by it.
		this.init();
		if (person != null) {
			setPerson(person);
			email = person.getEmail();
			if (!StringUtils.isEmpty(person.currency)) {
				currency = person.currency;
			}
		}
	}

	public void from(BusinessDocument<?, ?> document) {
		super.from(document);
		this.currency = document.currency;
		this.pricesInclVat = document.pricesInclVat;
		this.rounding = document.rounding;
		this.centRounding = document.centRounding;
		this.tariff = document.tariff;
		this.vatPercent = document.vatPercent;
		this.vatYear = document.vatYear;
		this.vatSpeciality = document.vatSpeciality;
		// Only the subject is copied from the source texts; the other DocumentTexts fields stay as
		// they are.
		this.documentTexts.subject = document.documentTexts.subject;
		this.yourReference = document.yourReference;
		this.ourReference = document.ourReference;
	}

	@Override
	public Document.DocumentTexts getDocumentTexts() {
		return documentTexts;
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
		actions.add(new Document.DocumentPdfAction(null));
	}

	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Drafts can be deleted, except bills.
		if (getDocumentStatus() == DocumentStatus.draft && !(this instanceof Bill)) {
			actions.add(new Document.DocumentDeleteAction());
		}
	}

	@Override
	public CharSequence render() {
		return number;
	}

	public CharSequence renderDescription() {
		return number + " - " + DateUtils.format(date);
	}

	@Override
	public BusinessDocumentPage<DOC, POS> createPage(List<DocumentView> allDocuments) {
		return new BusinessDocumentPage<>((DOC) this, allDocuments);
	}


	public String getCurrencyText() {
		// For the key object, the currency, tariff and pricesInclVat arguments are passed to
		// Keys.methodOf as the properties this text depends on.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "currencyText", currency, tariff, pricesInclVat);
		}

		String text;
		
		if (tariff == null) {
			text = "Alle Preise in " + currency;
		} else {
			text = "Tarif: " + tariff.name + ", Preise in " + currency;
		}

		// The VAT suffix is added only when there are positions or the document is unsaved (id
		// null). With no tariff, currency CHF and VAT-inclusive prices the result is "Alle Preise
		// in CHF, inkl. MwSt".
		if (!positions.isEmpty() || id == null) {
			if (showVat()) {
				if (pricesInclVat()) {
					text += ", inkl. MwSt";
				} else {
					text += ", exkl. MwSt";
				}
			} else {
				text += ", ohne MwSt Abrechnung";
			}
		}

		// Flags documents calculated with another year's VAT rates.
		if (vatYear != null && vatYear != Year.now().getValue()) {
			text += " [" + vatYear + "]";
		}

		return text;
	}

	public boolean showVat() {
		// VAT is shown if the VAT method requires it or a document-wide vatPercent override is
		// present.
		return VatMethod.hasVat(this) || !EmptyObjects.isEmpty(vatPercent);
	}

	public boolean isStockQtyRequired() {
		return this instanceof Sale sale
				&& (sale.delivery != null && sale.delivery.status == Delivery.DeliveryStatus.closed);
	}

	public BigDecimal getVatPercent(Vat vat) {
		// The guessed year is stored in the field, so later calls reuse it even if the positions
		// change.
		if (vatYear == null) {
			vatYear = Vat.guessVatYear(this);
		}

		// A position without a Vat contributes zero percent.
		return vat != null ? vat.getVatPercent(vatYear) : BigDecimal.ZERO;
	}

	public BigDecimal getDefaultVatPercent() {
		if (VatMethod.hasVat(this)) {
			Vat defaultVat = Settings.get().defaultVat;
			// Unlike getVatPercent, this uses vatYear as it is, without guessing it first.
			return defaultVat != null ? defaultVat.getVatPercent(vatYear) : BigDecimal.ZERO;
		} else {
			return BigDecimal.ZERO;
		}
	}

	public boolean calcHasMoreThanOneVat() {
		// A document-wide override means every position uses the same rate.
		if (vatPercent != null) {
			return false;
		} else {
			BigDecimal firstVatPercent = null;
			for (POS p : positions) {
				// Positions without a rate are ignored, and compareTo treats 8.0 and 8.00 as
				// equal, so only genuinely different rates return true.
				if (p.vatPercent != null) {
					if (firstVatPercent == null) {
						firstVatPercent = p.vatPercent;
					} else if (firstVatPercent.compareTo(p.vatPercent) != 0) {
						return true;
					}
				}
			}
			return false;
		}
	}

	public boolean calcHasStockables() {
		// Positions without an article never count as stockable.
		return positions.stream().anyMatch(p -> p.article != null && p.article.articleBase.stockable());
	}

	public Selection<String> sendAddress(PersonView person) {
		// The postal option is always listed first and preselected. A person whose email field
		// holds two comma-separated addresses yields three options, each address stripped of
		// surrounding blanks.
		String selectedValue = "Postversand (PDF drucken)";
		if (person != null) {
			List<String> addresses = new ArrayList<>();
			addresses.add(selectedValue);
			
			if (!StringUtils.isEmpty(person.email)) {
				String[] emails = person.email.split(",");
				for (String email : emails) {
					addresses.add(email.strip());
				}
			}

			return new Selection<>(selectedValue, addresses);
		} else {
			// Without a person the selection is empty, with no postal option.
			return new Selection<>();
		}
	}

	public boolean pricesInclVat() {
		return pricesInclVat;
	}

	public boolean vatPercentEnabled() {
		// A zero-VAT speciality disables the manual rate override.
		return this.vatSpeciality == null || !this.vatSpeciality.vatZero();
	}

	public boolean valueEnabled() {
		return false;
	}

	public BigDecimal sumPositionValues() {
		// Only article and articleReturned positions count, and positions whose calculateValue is
		// null are skipped, so an empty document sums to zero.
		return this.positions.stream().filter(p -> p.type == BusinessPosition.PositionType.article || p.type == BusinessPosition.PositionType.articleReturned)
				.map(p -> p.calculateValue()).filter(value -> value != null).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	/**
	 * Builds entries such as "rate% : vat" joined by ", ", in the map's insertion order, which is
	 * the order in which each rate first appears among the positions; a null group prints 0.00.
	 */
	public final String getVatText(DocumentValues documentValues) {
		StringBuilder s = new StringBuilder();
		boolean first = true;

		for (Map.Entry<BigDecimal, ValueAndVat> entry : documentValues.valueAndVatByTaxRate.entrySet()) {
			if (!first) {
				s.append(", ");
			} else {
				first = false;
			}

			s.append(LisheaneConstants.vatFormat(entry.getKey()));
			s.append("% : ");
			s.append(entry.getValue() != null ? LisheaneConstants.moneyFormat(entry.getValue().vat) : "0.00");
		}

		return s.toString();
	}

	/**
	 * One row of the totals table. The position-backed getters and setters read and write the
	 * wrapped position directly; only modification lines built by getReductionLines carry a
	 * position.
	 */
	public static class TotalLine {
		public static final TotalLine $ = Keys.of(TotalLine.class);

		public TotalLineType type;

		@Decimal(2)
		@Enabled("false")
		public BigDecimal totalExclVat;

		@Decimal(2)
		@Enabled("false")
		public BigDecimal totalInclVat;

		@Size(255)
		@Enabled("false")
		public String vatText;

		public Vat vat;

		@Decimal(2)
		@Enabled("false")
		public BigDecimal value;

		@Decimal(2)
		@Enabled("false")
		public BigDecimal rounding;

		/**
		 * Assigned only in getReductionLines.
		 */
		private BusinessPosition<?, ?> position;

		public String discountText;

		public static enum TotalLineType {
			modification, totalExclVat, totalInclVat, totalInclVatWithVatText, vatPosition;
		}
		
		public BusinessPosition<?, ?> getPosition() {
			return position;
		}

		public BusinessPosition.PositionType getPositionType() {
			return position.type;
		}

		@Size(1023)
		public String getPositionText() {
			// The key object answers with a property key instead of reading a position.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionText");
			}

			return position.text;
		}

		public void setPositionText(String text) {
			position.text = text;
		}

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal getPositionQty() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionQty");
			}

			return position.qty;
		}

		public void setPositionQty(BigDecimal qty) {
			position.qty = qty;
		}

		@Size(3)
		@Decimal(value = 1, minDecimals = 0)
		public BigDecimal getPositionReductionPercent() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionReductionPercent");
			}

			return position.reduction;
		}

		public void setPositionReductionPercent(BigDecimal reduction) {
			position.reduction = reduction;
		}

		@Decimal(2)
		public BigDecimal getPositionPrice() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionPrice");
			}

			return position.price;
		}

		public void setPositionPrice(BigDecimal price) {
			position.price = price;
		}

		@Decimal(2)
		public BigDecimal getPositionDisplayValue() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "positionDisplayValue");
			}

			return position.getDisplayValue();
		}
	}

	/**
	 * Yields at most one modification line, for the last position when it is a total modification.
	 */
	public final List<TotalLine> getReductionLines() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "reductionLines", positions);
		}

		List<TotalLine> reductionLines = new ArrayList<>();

		BusinessPosition<?, ?> modificationPosition = getTotalReductionPosition();
		if (modificationPosition != null) {
			TotalLine modificationLine = new TotalLine();
			modificationLine.type = TotalLine.TotalLineType.modification;
			modificationLine.position = modificationPosition;
			reductionLines.add(modificationLine);
		}

		return reductionLines;
	}

	/**
	 * Recalculates on every call through calcValues, which also runs updatePositionValues. Net
	 * prices give a net total line, one VAT line per rate and a gross total line; gross prices
	 * give a single gross line carrying the combined VAT text.
	 */
	public final List<TotalLine> getTotalLines() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "totalLines", positions);
		}

		DocumentValues values = calcValues();
		List<TotalLine> totalLines = new ArrayList<>();
		TotalLine totalInclVatLine = new TotalLine();
		if (!pricesInclVat) {
			TotalLine totalExclVatLine = new TotalLine();
			totalExclVatLine.type = TotalLine.TotalLineType.totalExclVat;
			totalExclVatLine.totalExclVat = values.valueExclVat;
			totalLines.add(totalExclVatLine);

			for (Map.Entry<BigDecimal, ValueAndVat> entry : values.valueAndVatByTaxRate.entrySet()) {
				TotalLine totalLine = new TotalLine();
				totalLine.type = TotalLine.TotalLineType.vatPosition;
				totalLine.vatText = LisheaneConstants.vatFormat(entry.getKey()) + "%";
				// Each entry was created with a non-null ValueAndVat in
				// collectValueAndVatByTaxRate, so reading vat is always possible here.
				totalLine.value = entry.getValue().vat;
				totalLines.add(totalLine);
			}
			totalInclVatLine.type = TotalLine.TotalLineType.totalInclVat;
		} else {
			totalInclVatLine.type = TotalLine.TotalLineType.totalInclVatWithVatText;
			totalInclVatLine.vatText = getVatText(values);
		}

		// Rounding difference and discount text always go on the final gross line.
		totalInclVatLine.rounding = values.roundingValue;
		totalInclVatLine.totalInclVat = values.valueInclVat;
		if (this instanceof Invoice invoice && invoice.discount != null) {
			totalInclVatLine.discountText = invoice.discount.text;
		}

		totalLines.add(totalInclVatLine);
		return totalLines;
	}

	/**
	 * Does nothing; it exists only so the framework sees totalLines as a property.
	 */
	public void setTotalLines(List<TotalLine> lines) {
		// nur für Minimal J
	}

	// Nehme an, dass nur das letzte Objekt ein Modification Objekt ist
	public POS getTotalReductionPosition() {
		// Relies on sortPositions keeping a total modification at the end.
		if (positions.isEmpty()) {
			return null;
		} else {
			POS lastPosition = positions.get(positions.size() - 1);
			if (lastPosition.type.isTotalModification()) {
				return lastPosition;
			} else {
				return null;
			}
		}
	}

	public DocumentValues calcValues() {
		// Positions are attached first so that calculateValue and getVatPercent on each position
		// can reach this document.
		positions.forEach(p -> p.setDocument((DOC) this));
		BigDecimal sum = sumPositionValues();
		// Nur Richtiges Rechnen wenn überhaupt Werte vorhanden sind,
		// gerade während dem Erfassen kommt es immer wieder vor das aus
		// irgendwelchen Gründen (mehrere Positionen, Rabatt etc)
		// ein Wert von 0 => 0% Rabatt => Division durch 0
		if (sum.signum() != 0) {
			// With a sum of 200 and a modification that reduces it to 180, the reduction factor is
			// 180/200 = 0.9.
			BigDecimal reducedSum = sum;
			POS modificationPosition = getTotalReductionPosition();
			if (modificationPosition != null && modificationPosition.type != null) {
				reducedSum = modificationPosition.calcReducedSum(sum);
			}

			BigDecimal reductionFactor = reducedSum.divide(sum, MATH_CONTEXT);
			// The factor scales each VAT group, so a total discount is shared across rates in
			// proportion to their value.
			LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByTaxRate = collectValueAndVatByTaxRate(reductionFactor);
			BigDecimal totalVat = valueAndVatByTaxRate.values().stream().map(v -> v.vat).reduce(BigDecimal.ZERO,
					BigDecimal::add);

			if (!pricesInclVat()) {
				BigDecimal totalValue = valueAndVatByTaxRate.values().stream().map(v -> v.value).reduce(BigDecimal.ZERO,
						BigDecimal::add);
				// Net prices: the total is net value plus VAT, rounded, and roundingValue is what
				// the rounding added. If net is 90.00 and VAT 6.93, the unrounded total is 96.93.
				BigDecimal total = totalValue.add(totalVat);
				BigDecimal totalRounded = Calculation.rounding(total, centRounding, rounding);
				// The subclass hook receives the same factor used for the VAT groups before the
				// values are returned.
				this.updatePositionValues(reductionFactor);
				return new DocumentValues(totalValue, valueAndVatByTaxRate, totalVat, totalRounded, totalRounded.subtract(totalVat).subtract(totalValue), reductionFactor);
			} else {
				// Gross prices: the reduced sum already contains VAT, so it is rounded directly,
				// VAT is subtracted to get the net value, and roundingValue is the rounded minus
				// the unrounded reduced sum at scale 2.
				BigDecimal sumReducedRounded = Calculation.rounding(reducedSum, centRounding, rounding);
				BigDecimal valueExclVat = Calculation.subtract(sumReducedRounded, totalVat);
				this.updatePositionValues(reductionFactor);
				return new DocumentValues(valueExclVat, valueAndVatByTaxRate, totalVat, sumReducedRounded, sumReducedRounded.subtract(reducedSum).setScale(2, RoundingMode.HALF_UP), reductionFactor);
			}
		} else {
			// A zero sum skips the division. There are no VAT groups, the factor is ONE, and
			// value, total and rounding equal the zero sum.
			return new DocumentValues(sum, new LinkedHashMap<>(), BigDecimal.ZERO, sum, BigDecimal.ZERO, BigDecimal.ONE);
		}
	}

	/**
	 * Hook for subclasses to apply the reduction factor to their positions; called from both
	 * computing branches of calcValues.
	 */
	protected void updatePositionValues(BigDecimal reductionFactor) {
		// standardmässig nichts zu tun
	}

	/**
	 * Accumulator for one VAT rate; value is always net of VAT.
	 */
	public static class ValueAndVat {
		@NotNull
		public BigDecimal value = BigDecimal.ZERO;
		@NotNull
		public BigDecimal vat = BigDecimal.ZERO;
	}

	public static record DocumentValues(
			BigDecimal valueExclVat, LinkedHashMap<BigDecimal, ValueAndVat> valueAndVatByTaxRate,
			BigDecimal vat, BigDecimal valueInclVat,
			BigDecimal roundingValue, BigDecimal reductionFactor) {
		/**
		 * Every component is required, so a partly filled result fails at construction.
		 */
		public DocumentValues {
			Objects.requireNonNull(valueExclVat);
			Objects.requireNonNull(valueAndVatByTaxRate);
			Objects.requireNonNull(vat);
			Objects.requireNonNull(valueInclVat);
			Objects.requireNonNull(roundingValue);
			Objects.requireNonNull(reductionFactor);
		}
	}

	public final LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByTaxRate(BigDecimal reductionFactor) {
		// No fixed rate, so each position's own rate is used.
		return collectValueAndVatByTaxRate(reductionFactor, null);
	}

	/**
	 * Keys are compared with BigDecimal.equals, which includes scale, so rates that differ only in
	 * scale form separate entries.
	 */
	public LinkedHashMap<BigDecimal, ValueAndVat> collectValueAndVatByTaxRate(BigDecimal reductionFactor, BigDecimal fixVatPercent) {
		LinkedHashMap<BigDecimal, ValueAndVat> result = new LinkedHashMap<>();

		for (POS p: positions) {
			if (p.type != BusinessPosition.PositionType.article && p.type != BusinessPosition.PositionType.articleReturned) {
				continue;
			}

			BigDecimal value, vat;
			BigDecimal calculatedValue = p.calculateValue();
			if (EmptyObjects.isEmpty(calculatedValue)) {
				continue;
			}
			BigDecimal vatPercent = fixVatPercent != null ? fixVatPercent : p.getVatPercent();
			// For gross prices the VAT is extracted from the value; for net prices it is added on
			// top. value is the net part either way.
			vat = pricesInclVat.booleanValue()
					? Calculation.calcIncludedVat(calculatedValue, vatPercent)
					: Calculation.calcAdditionalVat(calculatedValue, vatPercent);
			value = pricesInclVat.booleanValue() ? calculatedValue.subtract(vat) : calculatedValue;

			ValueAndVat valueAndVat = result.get(vatPercent);
			if (valueAndVat == null) {
				valueAndVat = new ValueAndVat();
				valueAndVat.value = value;
				valueAndVat.vat = vat;
			} else {
				valueAndVat.value = valueAndVat.value.add(value);
				valueAndVat.vat = valueAndVat.vat.add(vat);
			}

			result.put(vatPercent, valueAndVat);
		}

		// The reduction is applied per group after summing, rounded HALF_UP to two decimals: with
		// factor 0.9, a group of 100.00 net and 7.70 VAT becomes 90.00 and 6.93. A factor of
		// exactly 1 leaves the sums at full scale.
		if (reductionFactor.compareTo(BigDecimal.ONE) != 0) {
			for (ValueAndVat valueAndVat: result.values()) {
				valueAndVat.value = valueAndVat.value.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
				valueAndVat.vat = valueAndVat.vat.multiply(reductionFactor).setScale(2, RoundingMode.HALF_UP);
			}
		}

		return result;
	}

	/**
	 * Net value per account and VAT rate; all three parts must be non-null.
	 */
	public static class ValueByAccountAndVatPercent {
		public final Account account;
		public final BigDecimal vatPercent;
		public BigDecimal value;

		public ValueByAccountAndVatPercent(Account account, BigDecimal vatPercent, BigDecimal value) {
			this.account = Objects.requireNonNull(account);
			this.vatPercent = Objects.requireNonNull(vatPercent);
			this.value = Objects.requireNonNull(value);
		}

		/**
		 * An overload rather than Object.equals: the account matches by id and the rate by
		 * compareTo, so 8.0 and 8.00 count as the same.
		 */
		public boolean equals(Account account, BigDecimal vatPercent) {
			return EqualsHelper.equalsById(this.account, account) && this.vatPercent.compareTo(vatPercent) == 0;
		}
	}

	/**
	 * Summiert die Werte (ohne MwSt) der Artikel-Positionen pro Konto und MwSt Satz.
	 *
	 * @param fixVatPercent wenn gesetzt, wird dieser MwSt Satz für alle Positionen verwendet
	 */
	public List<ValueByAccountAndVatPercent> collectValueByAccount(@Nullable BigDecimal fixVatPercent) {
		List<ValueByAccountAndVatPercent> result = new ArrayList<>();
		for (POS p : this.positions) {
			if (p.type != BusinessPosition.PositionType.article && p.type != BusinessPosition.PositionType.articleReturned) {
				continue;
			}

			BigDecimal value, vat;
			BigDecimal calculatedValue = p.calculateValue();
			if (EmptyObjects.isEmpty(calculatedValue)) {
				continue;
			}
			BigDecimal vatPercent = fixVatPercent != null ? fixVatPercent : p.getVatPercent();
			vat = pricesInclVat.booleanValue()
					? Calculation.calcIncludedVat(calculatedValue, vatPercent)
					: Calculation.calcAdditionalVat(calculatedValue, vatPercent);
			value = pricesInclVat.booleanValue() ? calculatedValue.subtract(vat) : calculatedValue;

			ValueByAccountAndVatPercent existing = null;
			for (ValueByAccountAndVatPercent candidate : result) {
				// A position whose getAccount returns null fails in the constructor's
				// requireNonNull when it would start a new group.
				if (candidate.equals(p.getAccount(), vatPercent)) {
					existing = candidate;
					break;
				}
			}
			
			if (existing != null) {
				existing.value = existing.value.add(value);
			} else {
				result.add(new ValueByAccountAndVatPercent(p.getAccount(), vatPercent, value));
			}			
		}

		return result;
	}

	@Override
	public Criteria visible() {
		User user = LisheaneAuthentication.getUser();

		Criteria criteria = By.field(getKeys().department, user.departments.get(0));

		for (int i = 1; i < user.departments.size(); i++) {
			criteria = criteria.or(By.field(getKeys().department, user.departments.get(i)));
		}

		return criteria;
	}

	public boolean lastInGroup(POS position) {
		int index = positions.indexOf(position);
		if (index < positions.size() - 1) {
			// A following position with posInGroup 0 starts a new group, so the current one closes
			// its group; the final position always does.
			return positions.get(index + 1).posInGroup == 0;
		}
		return true;
	}

	/**
	 * A total modification (pos -1) is sorted last, where getTotalReductionPosition looks for it.
	 */
	public void sortPositions() {
		// false sorts before true, so a total modification goes last and the rest keep the
		// positions' natural order; a null type counts as a normal position.
		positions.sort(Comparator.comparing((POS p) -> p.type != null && p.type.isTotalModification()).thenComparing(Comparator.naturalOrder()));
	}
	
	public List<POS> getPositionsWithoutTotal() {
		// Every position here must have a type, because isTotalModification is called on it
		// directly.
		return positions.stream().filter(p -> !p.type.isTotalModification()).toList();
	}
}

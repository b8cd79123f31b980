package lish.model.article;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import lish.frontend.document.Calculation;
import lish.model.admin.Settings;
import lish.model.common.Dbo;
import lish.model.common.ExchangeRate;
import lish.model.document.BusinessDocument;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * Eine verkaufbare Variante eines Artikels mit eigener Nummer, eigenen Preisen und eigenem
 * Bestand. Was alle Varianten teilen, steht in ArticleBase.
 */
public class Article extends Dbo implements Rendering, Validation {
	public static final Article $ = Keys.of(Article.class);

	/**
	 * Ids for articles not yet stored count down from -1, so they never clash with stored ids.
	 */
	public static final AtomicInteger NEXT_TEMP_ID = new AtomicInteger(-1);

	public Integer id;

	@NotEmpty
	public ArticleBase articleBase;

	@Width(70)
	@Size(255)
	@Searched
	@NotEmpty
	public String number;

	@Size(255)
	@Searched
	public String barcode;

	@Width(250)
	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	@Size(255)
	@Searched
	public String variant;

	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	@Comment("Gewicht in Gramm. Anzeige erfolgt eventuell in kg")
	public Integer weight;

	@Comment("Benötigter Platz (im Lager) in ml (Kubikzentimer)")
	public Integer volume;

	@Decimal(2)
	@Comment("Unverbindliche Preisempfehlung")
	public BigDecimal uvp;

	@Decimal(2)
	public BigDecimal price;

	@Decimal(2)
	public BigDecimal purchasePrice;

	@Decimal(2)
	public BigDecimal costPrice;

	@Comment("Preise nach Menge, Tarif, Währung und Zeitraum. Ohne passenden Eintrag gilt price")
	public final List<ArticlePrice> prices = new ArrayList<>();

	public final List<SupplierArticle> supplierArticles = new ArrayList<>();

	@Comment("Bestandteile eines Bundles oder der Inhalt einer Packung")
	public final List<ArticlePart> parts = new ArrayList<>();

	public final List<ArticleImage> images = new ArrayList<>();

	// stored as StockQty rows, not in the article
	public transient ArticleStockQty stockQty;

	// a new variant takes the shared values of this article when it is saved
	public transient Article prototype;

	public boolean hasPrototype() {
		return prototype != null;
	}

	/**
	 * Variants are found by same article base and same name, so the name has to follow the
	 * prototype as well as number and prices.
	 */
	public void copyFromPrototype() {
		number = prototype.number;
		name = prototype.name;
		uvp = prototype.uvp;
		price = prototype.price;
		purchasePrice = prototype.purchasePrice;
		costPrice = prototype.costPrice;
	}

	/**
	 * A package holds a number of pieces of one other article and is on stock itself.
	 */
	public boolean isPackage() {
		// Exactly one part on a stockable base makes a package; one part on a base without stock
		// is a bundle, see isBundle.
		return parts.size() == 1 && articleBase.stockable();
	}

	public ArticlePart getPackagePart() {
		// Null for every article that is not a package.
		return isPackage() ? parts.get(0) : null;
	}

	/**
	 * The parts of a bundle are added to a sale as positions of their own.
	 */
	public boolean isBundle() {
		// An article without parts is neither a package nor a bundle.
		return !parts.isEmpty() && !isPackage();
	}

	/**
	 * The price of this article for a position of the document, in the currency of the document.
	 * Purchases and bills take the price of the supplier, the other documents the sale price.
	 */
	public BigDecimal getPrice(BigDecimal qty, BusinessDocument<?, ?> document) {
		// A document without a currency is priced in the tenant's main currency.
		String currency = document.currency != null ? document.currency : Settings.get().currency;
		if (document instanceof Purchase || document instanceof Bill) {
			// Only supplier entries with a price that match quantity, person and currency count;
			// the first in their natural order wins. Their price is taken as it is, without
			// conversion.
			Optional<SupplierArticle> supplierArticle = supplierArticles.stream().filter(s -> s.price != null && s.matches(qty, document.getPerson(), currency)).sorted().findFirst();
			// Without a matching supplier entry the purchase price is converted from the main
			// currency.
			return supplierArticle.isPresent() ? supplierArticle.get().price : toCurrency(purchasePrice, currency);
		}

		// Without a document date the prices valid today apply.
		LocalDate date = document.date != null ? document.date : LocalDate.now();
		Optional<ArticlePrice> articlePrice = prices.stream().filter(p -> p.matches(qty, document.tariff, currency, date)).sorted().findFirst();
		if (articlePrice.isPresent()) {
			// A matching price entry wins over any tariff and is taken as it is, since it matched
			// the document currency.
			return articlePrice.get().price;
		}

		Tariff tariff = document.tariff;
		// A special price tariff acts only through the price entries; without a matching entry the
		// plain price applies.
		if (tariff != null && tariff.base != Tariff.TariffBase.specialPrice) {
			// A tariff without currency calculates in the main currency; one with a currency
			// gives prices in that currency only.
			if (tariff.currency == null) {
				return toCurrency(tariff.calc(getValue(tariff.base)), currency);
			} else if (StringUtils.equals(tariff.currency, currency)) {
				return tariff.calc(getValue(tariff.base));
			}
		}
		// Also reached for a tariff in a currency other than the document's.
		return toCurrency(price, currency);
	}

	private BigDecimal getValue(Tariff.TariffBase base) {
		// Any other base uses the sale price.
		return switch (base) {
		case uvp -> uvp;
		case purchasePrice -> purchasePrice;
		default -> price;
		};
	}

	// the prices of the article are in the main currency
	private static BigDecimal toCurrency(BigDecimal value, String currency) {
		// A null price stays null; in the main currency nothing is converted.
		if (value == null || StringUtils.equals(currency, Settings.get().currency)) {
			return value;
		}
		// The value is divided by the rate of the target currency, e.g. 95.00 at a rate of 0.95
		// gives 100.00.
		return Calculation.divide(value, ExchangeRate.get(currency));
	}

	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// The barcode is required only when the tenant's settings ask for it; otherwise nothing is
		// checked.
		if (Boolean.TRUE.equals(Settings.get().barcodeNotEmpty)) {
			Validation.validateNotEmpty(this, messages, $.barcode);
		}
		return messages;
	}

	@Override
	public CharSequence render() {
		return ArticleRef.render(number, name, variant);
	}

	public static class ArticleRef implements View<Article>, Rendering {
		public static final ArticleRef $ = Keys.of(ArticleRef.class);

		public Integer id;

		@Size(255)
		public String number;

		@Size(255)
		public String name;

		@Size(255)
		public String variant;

		@Size(255)
		public String barcode;

		@Override
		public CharSequence render() {
			return render(number, name, variant);
		}

		/**
		 * "number - name" with the variant after the name. ArticleFormElement reads the number back
		 * from the text before " - ".
		 */
		static CharSequence render(String number, String name, String variant) {
			// E.g. "4711 - Shirt red". Without a name the variant follows the number directly
			// after a space.
			StringBuilder s = new StringBuilder();
			s.append(number);
			if (!StringUtils.isEmpty(name)) {
				s.append(" - ").append(name);
			}
			if (!StringUtils.isEmpty(variant)) {
				s.append(" ").append(variant);
			}
			return s;
		}
	}

	/**
	 * The quantities of an article on the stocks, as edited together with the article.
	 */
	public static class ArticleStockQty {
		public static final ArticleStockQty $ = Keys.of(ArticleStockQty.class);

		// up to this number of stocks every stock gets its own row
		private static final int MAX_STOCKS_SHOWN = 5;

		@Decimal(value = 3, minDecimals = 0)
		public BigDecimal stockQty;

		public List<StockQty> stockQtys;

		@Size(255)
		public String unit;

		private transient List<Stock.StockRef> stocks;

		/**
		 * The active stocks and places of the company; read once per object.
		 */
		public List<Stock.StockRef> getStocks() {
			// Read on first use and kept; stocks activated later show only in a new object.
			if (stocks == null) {
				stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.place);
			}
			return stocks;
		}

		public int getCompanyStockCount() {
			return getStocks().size();
		}

		public boolean showAllStocks() {
			// With more than five stocks and places, not every stock gets a row of its own.
			return getCompanyStockCount() <= MAX_STOCKS_SHOWN;
		}
	}
}

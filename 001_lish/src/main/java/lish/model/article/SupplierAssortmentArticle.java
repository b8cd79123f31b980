/*
 * Article row from an imported supplier catalog, holding identifiers, descriptive text, physical
 * attributes and a price in the catalog's currency. render gives the label shown for it: the
 * number, with the name appended when there is one.
 */
package lish.model.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

@Comment("Artikel von importierten Katalogen von Lieferanten. Diese Artikel können zu SupplierArticle aktiviert werden.")
public class SupplierAssortmentArticle extends DboBase implements Rendering {
	public static final SupplierAssortmentArticle $ = Keys.of(SupplierAssortmentArticle.class);

	public Integer id;
	
	@NotEmpty
	public SupplierAssortment supplierAssortment;
	
	/**
	 * Number is limited to 32 characters, much shorter than the 255 allowed for the keys below.
	 */
	@Size(32)
	@Searched
	@NotEmpty
	public String number;

	@Size(255)
	@Searched
	@NotEmpty
	public String name;

	@Size(64000)
	@Searched
	@Comment("In bmecat: Format: The following HTML tags are supported: <b> for bold, <i> for italic, <p> for paragraphs, <br> for line break and <ul>/<li> for lists. In document to transfer these, the characters '>‘ and '<‘ must be enclosed in quotation marks, or the BMEcat DTD will not be accepted by the XML parser")
	public String description;

	@Comment("Id vergeben vom Hersteller")
	@Size(255)
	@Searched
	public String manufacturerKey;

	@Comment("Id vergeben vom Lieferanten")
	@Size(255)
	@Searched
	public String supplierKey;
	
	@Size(255)
	@Searched
	public String barcode;

	// attributes
	public final ArticleDimensions articleDimensions = new ArticleDimensions();

	@Comment("Gewicht in Gramm. Anzeige erfolgt eventuell in kg")
	public Integer weight;

	@Comment("Benötigter Platz (im Lager) in ml (Kubikzentimer). Anzeige erfolgt eventuell in Liter (1000) oder Kubikmeter (1000000)")
	public Integer volume;

	@Size(255)
	public String size;

	@Size(255)
	public String color;

	// price

	@Comment("In Währung zum Katalog (SupplierAssortment) zu dem dieser SupplierAssortmentArticle gehört")
	@Decimal(2)
	public BigDecimal price;

	/**
	 * Final and created empty, so it is never null; it holds the SupplierAssortmentArticlePrice
	 * entries beside the single price field.
	 */
	public final List<SupplierAssortmentArticlePrice> prices = new ArrayList<>();
	
	@Override
	public CharSequence render() {
		// Example: number "A-100" and name "Screw" render as "A-100 - Screw"; an empty or null
		// name renders as "A-100" alone.
		if (StringUtils.isEmpty(name)) {
			return number;
		} else {
			// Returns the StringBuilder itself as the CharSequence, without converting it to a
			// String.
			StringBuilder s = new StringBuilder();
			s.append(number).append(" - ").append(name);
			return s;
		}
	}
}

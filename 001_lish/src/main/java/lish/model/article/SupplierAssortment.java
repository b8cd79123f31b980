/*
 * Describes a supplier's imported catalogue with a required supplier and a required name, which
 * render shows. The currency has at most three characters and applies to every price in the
 * catalogue.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

@Comment("Importierter Katalog eines Lieferanten")
public class SupplierAssortment implements Rendering {
	public static final SupplierAssortment $ = Keys.of(SupplierAssortment.class);

	public Integer id;

	@NotEmpty
	public ArticleSupplier.SupplierView supplier;

	@Size(255)
	@NotEmpty
	public String name;

	@Size(3)
	@NotEmpty
	@Comment("Währung aller Preise im Katalog")
	public String currency;

	@Override
	public CharSequence render() {
		return name;
	}
}

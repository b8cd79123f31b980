/*
 * Defines a unit of measure as a code of at most three characters with a required display name,
 * which is also what render returns. The two constants give piece and kilogram, and piece() hands
 * out the shared PIECE object rather than a new one.
 */
package lish.model.article;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Mengeneinheit nach UN/ECE Recommendation 20. Welche Einheiten angeboten werden, steht in
 * Settings.activeUnits.
 */
public class ArticleUnit implements Code, Rendering {
	public static final ArticleUnit $ = Keys.of(ArticleUnit.class);

	// the units named in the default of Settings.activeUnits
	public static final ArticleUnit PIECE = new ArticleUnit("C62", "Stk.");
	public static final ArticleUnit KILOGRAM = new ArticleUnit("KGM", "kg");

	@Size(3)
	@Comment("Code nach UN/ECE Recommendation 20, z.B. C62 für Stück")
	public String id;

	@Size(255)
	@NotEmpty
	public String name;

	public ArticleUnit() {
	}

	public ArticleUnit(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Returns the shared constant, so any change to its fields is seen everywhere PIECE is used.
	 */
	public static ArticleUnit piece() {
		return PIECE;
	}

	@Override
	public CharSequence render() {
		return name;
	}
}

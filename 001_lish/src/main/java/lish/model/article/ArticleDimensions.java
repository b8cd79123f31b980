package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;

/**
 * Masse in Millimeter; angezeigt werden sie in der Einheit aus Settings.dimensionUnit.
 */
public class ArticleDimensions {
	public static final ArticleDimensions $ = Keys.of(ArticleDimensions.class);

	/**
	 * Whole millimetres only, so finer values can't be kept.
	 */
	@Comment("Länge in mm")
	public Integer length;

	@Comment("Breite in mm")
	public Integer width;

	@Comment("Höhe in mm")
	public Integer height;
}

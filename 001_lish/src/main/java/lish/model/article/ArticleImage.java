/*
 * Holds the raw bytes of one article image; the bytes must not be empty.
 */
package lish.model.article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Bild eines Artikels
 */
public class ArticleImage {
	public static final ArticleImage $ = Keys.of(ArticleImage.class);

	@NotEmpty
	public byte[] image;
}

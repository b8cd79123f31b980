/*
 * Brand of an article: a Code subclass that adds only an integer id.
 */
package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Marke eines Artikels
 */
public class ArticleBrand extends Code {
	public static final ArticleBrand $ = Keys.of(ArticleBrand.class);

	public Integer id;
}

package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Artikelgruppe, nach der Artikel gefiltert werden
 */
public class ArticleGroup extends Code {
	/**
	 * Key object; its fields serve as property keys in criteria and forms.
	 */
	public static final ArticleGroup $ = Keys.of(ArticleGroup.class);

	/**
	 * Generated id; name and active state come from Code.
	 */
	public Integer id;
}

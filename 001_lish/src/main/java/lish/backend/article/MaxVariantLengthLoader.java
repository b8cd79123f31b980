package lish.backend.article;

import lish.model.article.Article;

import org.minimalj.transaction.Transaction;

/**
 * Länge der längsten Variantenbezeichnung aller Artikel, 0 wenn kein Artikel eine Variante hat.
 */
public class MaxVariantLengthLoader implements Transaction<Integer> {
	private static final long serialVersionUID = 1L;

	@Override
	public Integer execute() {
		Integer length = sqlRepository().execute(Integer.class, "SELECT MAX(LENGTH(" + $(Article.$.variant) + ")) FROM " + $(Article.class));
		// MAX gives NULL when there are no rows or no variants, which is mapped to 0.
		return length != null ? length : 0;
	}
}

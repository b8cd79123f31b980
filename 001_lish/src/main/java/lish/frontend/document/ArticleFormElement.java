/*
 * Lookup field for article references that searches active articles by number, name, variant and
 * barcode. Typed text is parsed into the first search hit, and suggestions are the distinct
 * rendered hits. The field itself shows only the article number, and after each input change the
 * text is replaced by the chosen article's number. search() uses full-text or exact-number
 * matching for inputs of two or more characters. For shorter or null input it lists every active
 * article, but only when there are at most 100.
 */
package lish.frontend.document;

import java.util.Collections;
import java.util.List;

import lish.model.article.Article;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractLookupFormElement;
import org.minimalj.frontend.form.element.LookupFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public class ArticleFormElement<A extends Article.ArticleRef> extends LookupFormElement.LookupSearchFormElement<A> implements AbstractLookupFormElement.LookupParser {
	
	private final Class<A> clazz;
	
	@SuppressWarnings("unchecked")
	public ArticleFormElement(A key) {
		super(key, Article.ArticleRef.$.number, Article.ArticleRef.$.name, Article.ArticleRef.$.variant, Article.ArticleRef.$.barcode);
		// The lookup keeps the key's runtime class so that backend queries return the same
		// reference type.
		this.clazz = (Class<A>) key.getClass();
	}

	/**
	 * Returns the first hit, ordered by number, or null when nothing matches.
	 */
	public Object parse(String input) {
		List<A> articles = search(input);
		if (!articles.isEmpty()) {
			return articles.get(0);
		} else {
			return null;
		}
	}

	@Override
	public String getCaption() {
		return Resources.getString("Article.number");
	}
	
	protected Frontend.Search<String> getSuggestionSearch() {
		// Suggestions show each article's full rendering, and duplicate texts are dropped.
		return text -> search(text).stream().map(a -> a.render().toString()).distinct().toList();
	}
	
	@Override
	protected String render(Article.ArticleRef a) {
		CharSequence s = a != null ? a.number : null;
		return s != null ? s.toString() : null;
	}
	
	@Override
	public void inputChanged(Frontend.IComponent source) {
		super.inputChanged(source);
		A value = getValue();
		// Replaces the typed or picked text with the bare number so the field shows the same text
		// as render().
		if (value != null) {
			((Frontend.Input<Object>) source).setValue(value.number);
		}
	}

	public List<A> search(String input) {
		if (input != null && input.length() >= 2) {
			int separatorIndex = input.indexOf(" - ");
			final Criteria criteria;
			// Input picked from a suggestion such as "4711 - Widget" has the separator at index 4,
			// so only "4711" is matched exactly as the number. A leading " - " gives index 0 and
			// falls back to full-text search.
			if (separatorIndex > 0) {
				String number = input.substring(0, separatorIndex);
				criteria = By.field(Article.$.number, number);
			} else {
				criteria = By.search(input);
			}
			return Backend.find(clazz, criteria.and(By.field(Article.$.active, true)).limit(100).order(Article.$.number));
		} else {
			// One-character or empty input lists all active articles only if at most 100 exist;
			// otherwise it returns an empty list.
			if (Backend.count(Article.class, By.field(Article.$.active, true)) <= 100) {
				return Backend.find(clazz, By.field(Article.$.active, true).order(Article.$.number));
			} else {
				return Collections.emptyList();
			}
		}
	}



	/**
	 * Filter fields for looking up articles: a name of up to 255 characters, plus article group,
	 * sales category and brand.
	 */
	public static class ArticleLookupFilter {
		public static final ArticleLookupFilter $ = Keys.of(ArticleLookupFilter.class);

		@Size(255)
		public String name;

		public ArticleGroup articleGroup;

		public SalesCategory salesCategory;

		public ArticleBrand articleBrand;
	}

}

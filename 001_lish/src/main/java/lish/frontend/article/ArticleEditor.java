package lish.frontend.article;

import java.util.Comparator;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;

/**
 * Edits an article together with its base and all the other articles (variants) of that base.
 */
public class ArticleEditor extends Editor.SimpleEditor<ArticleView> {

	private final ArticleView articleView;

	public ArticleEditor(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	protected ArticleView createObject() {
		// The article is read again by id, so the form starts from the stored state and not from
		// the view that was passed in.
		Article article = Backend.read(Article.class, articleView.articleId);
		ArticleView object = new ArticleView();
		object.articleBase = article.articleBase;
		object.articleBaseId = article.articleBase.id;
		object.articleId = article.id;
		// All articles of the same base are loaded, including the one that was opened.
		List<Article> articles = Backend.find(Article.class, By.field(Article.$.articleBase, article.articleBase));
		// Numbered articles come first and articles without a number last. Within one number, the
		// article without a variant comes first, and AddVariantAction in ArticleForm takes the
		// first row as the prototype.
		articles.stream().sorted(Comparator.comparing((Article a) -> a.number, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(a -> a.variant, Comparator.nullsFirst(Comparator.naturalOrder()))).forEach(a -> {
					// all articles edit the one base of the form
					a.articleBase = object.articleBase;
					object.articles.add(a);
				});
		return object;
	}

	@Override
	protected Form<ArticleView> createForm() {
		return new ArticleForm(ArticleBase.ArticleType.article);
	}

	@Override
	public int getWidth() {
		return 1300;
	}

	@Override
	protected ArticleView save(ArticleView object) {
		Backend.execute(new SaveArticleWithVariantsTransaction(object));
		// the transaction gives the first article, the caller shows the edited one
		return Backend.execute(new ArticleLoader(object.articleId)).get(0);
	}

}

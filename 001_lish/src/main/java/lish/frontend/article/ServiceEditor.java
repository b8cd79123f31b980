/*
 * Edits a service in the service layout of the shared ArticleForm. The view is built from the one
 * article read by id, and saving passes the whole view to SaveArticleWithVariantsTransaction.
 */
package lish.frontend.article;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;

/**
 * Edits a service: its base and its one article, which has no variants and no stock.
 */
public class ServiceEditor extends Editor<ArticleView, Article> {

	private final ArticleView articleView;

	public ServiceEditor(ArticleView articleView) {
		this.articleView = articleView;
	}

	@Override
	protected ArticleView createObject() {
		Article article = Backend.read(Article.class, articleView.articleId);
		ArticleView object = new ArticleView();
		object.articleBase = article.articleBase;
		object.articleBaseId = article.articleBase.id;
		object.articleId = article.id;
		// Only this article goes in, so the table has a single row; for services ArticleForm shows
		// no footer for adding variants.
		object.articles.add(article);
		return object;
	}

	@Override
	protected Form<ArticleView> createForm() {
		return new ArticleForm(ArticleBase.ArticleType.service);
	}

	@Override
	public int getWidth() {
		return 1300;
	}

	@Override
	protected Article save(ArticleView object) {
		Backend.execute(new SaveArticleWithVariantsTransaction(object));
		// Returns the edited article held in memory, not one read back after saving.
		return object.articles.get(0);
	}

}

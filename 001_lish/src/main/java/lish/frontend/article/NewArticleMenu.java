/*
 * Runs a small editor where the user picks article or service. The editor stores nothing; when it
 * finishes, an ArticleCreator for the chosen type starts and gets the listener held here. The
 * listener comes through the constructor or setFinishedListener; with the empty constructor and no
 * later call it stays null and is passed on as null.
 */
package lish.frontend.article;

import java.util.function.Consumer;

import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Asks whether an article or a service is to be created and then starts the ArticleCreator for
 * it. The finished listener gets the created article.
 */
public class NewArticleMenu extends Action implements Result<ArticleView> {

	private Consumer<ArticleView> finishedListener;

	public NewArticleMenu() {
	}

	public NewArticleMenu(Consumer<ArticleView> finishedListener) {
		this.finishedListener = finishedListener;
	}

	@Override
	public void setFinishedListener(Consumer<ArticleView> finishedListener) {
		this.finishedListener = finishedListener;
	}

	@Override
	public void run() {
		new NewArticleTypeEditor().run();
	}

	private class NewArticleTypeEditor extends Editor.NewObjectEditor<NewArticleEditModel> {

		@Override
		public String getTitle() {
			return NewArticleMenu.this.getName();
		}

		@Override
		protected Form<NewArticleEditModel> createForm() {
			Form<NewArticleEditModel> form = new Form<>(1);
			form.line(new RadioButtonsFormElement<>(NewArticleEditModel.$.articleType));
			return form;
		}

		@Override
		public int getWidth() {
			return 400;
		}

		@Override
		protected NewArticleEditModel save(NewArticleEditModel model) {
			// nothing is stored, the creator is started in finished
			return model;
		}

		@Override
		protected void finished(NewArticleEditModel model) {
			// This runs only after save has returned the model, so the type is set. The listener
			// field is read at this moment, so a setFinishedListener call made before it still
			// counts.
			new ArticleCreator(model.articleType).run(finishedListener);
		}
	}

	public static class NewArticleEditModel {
		public static final NewArticleEditModel $ = Keys.of(NewArticleEditModel.class);

		@NotEmpty
		public ArticleBase.ArticleType articleType = ArticleBase.ArticleType.article;
	}

}

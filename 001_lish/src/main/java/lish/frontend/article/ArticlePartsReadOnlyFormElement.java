package lish.frontend.article;

import java.util.List;

import lish.frontend.util.ReadOnlyListFormElement;
import lish.model.article.ArticlePart;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;

/**
 * The parts of an article (content of a package or articles of a bundle), one a line as
 * "quantity x article".
 */
public class ArticlePartsReadOnlyFormElement extends ReadOnlyListFormElement<ArticlePart> {

	public ArticlePartsReadOnlyFormElement(List<ArticlePart> key) {
		super(key);
	}

	@Override
	protected IComponent render(ArticlePart part) {
		return Frontend.getInstance().createText(text(part).toString());
	}

	/**
	 * This is shared with the editable parts list. A part without an article renders as the
	 * quantity followed by " x " only.
	 */
	static CharSequence text(ArticlePart part) {
		StringBuilder s = new StringBuilder();
		s.append(Rendering.render(part.qty, Keys.getProperty(ArticlePart.$.qty)));
		s.append(" x ").append(part.part != null ? part.part.render() : "");
		return s;
	}

}

package lish.frontend.article;

import java.util.ArrayList;
import java.util.List;

import lish.frontend.document.ArticleFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.WeightFormElement;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleImage;
import lish.model.article.ArticlePart;
import lish.model.article.ArticleView;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.model.Rendering;

/**
 * Form for an article base with all its articles (variants), or for a service with its one
 * article. The shared data belongs to the base, each row of the table is one article.
 */
public class ArticleForm extends Form<ArticleView> {
	// the rows take the same width as the six columns of the form
	private static final int COLUMN_WIDTH = 75;
	/**
	 * Eight row columns of 56 give 448, which is close to the 450 of six form columns of 75.
	 */
	private static final int ROW_COLUMNS = 8;
	private static final int ROW_COLUMN_WIDTH = 56;

	private final ArticleBase.ArticleType articleType;
	private final TableFormElement<Article> articlesFormElement;

	public ArticleForm(ArticleBase.ArticleType articleType) {
		super(EDITABLE, 6, COLUMN_WIDTH);
		this.articleType = articleType;
		boolean article = articleType == ArticleBase.ArticleType.article;

		group("description");
		line(ArticleView.$.articleBase.description);
		articlesFormElement = new TableFormElement<>(ArticleView.$.articles, new ArticleRowFormFactory(), true);
		line(articlesFormElement);

		group("base");
		// Every line has six entries to fill the six form columns, and empty strings pad the
		// unused cells.
		line(ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.countryOfOrigin, "", "");
		if (article) {
			line(ArticleView.$.articleBase.articleUnit, ArticleView.$.articleBase.stockHandling, ArticleView.$.articleBase.serialNumberHandling, ArticleView.$.articleBase.minQty, "", "");
		} else {
			line(ArticleView.$.articleBase.articleUnit, "", "", "", "", "");
		}
		line(ArticleView.$.articleBase.vatType, ArticleView.$.articleBase.vat, ArticleView.$.articleBase.accountRevenue, ArticleView.$.articleBase.accountExpense, "", "");
	}

	private class ArticleRowFormFactory implements TableRowFormFactory<Article> {

		@Override
		public Form<Article> create(Article row, int index, boolean editable) {
			Form<Article> form = new Form<>(editable, ROW_COLUMNS, ROW_COLUMN_WIDTH);
			// Only the first row shows captions, so the rows below read as one table under a
			// single header.
			form.setIgnoreCaption(index > 0);
			// a variant takes number, name and prices of its prototype when it is saved
			boolean shared = row.hasPrototype();

			FormElementList line = new FormElementList();
			line.add(readonly(Article.$.number, shared));
			line.add(readonly(Article.$.name, shared), 2);
			if (articleType == ArticleBase.ArticleType.article) {
				line.add(Article.$.variant, Article.$.barcode);
				line.add(readonly(Article.$.purchasePrice, shared), readonly(Article.$.price, shared));
				// the stock is entered only for new articles, later it is booked
				line.add(row.stockQty != null ? new ArticleStockQtyFormElement(Article.$.stockQty) : "");
				form.line(line.toArray());

				line = new FormElementList();
				line.add(readonly(Article.$.uvp, shared), readonly(Article.$.costPrice, shared));
				// an Integer key needs an explicit span, add(key, key) would take it as the span
				line.add(new WeightFormElement(Article.$.weight, editable));
				line.add(Article.$.volume, 1);
				line.add(new ArticleDimensionsFormElement(Article.$.articleDimensions, editable));
				line.add(new ArticlePartsFormElement(Article.$.parts, editable));
				line.add(new ArticleImagesFormElement(Article.$.images, editable), 2);
				form.line(line.toArray());
			} else {
				line.add(readonly(Article.$.purchasePrice, shared), readonly(Article.$.price, shared), readonly(Article.$.costPrice, shared));
				line.add(new ArticleImagesFormElement(Article.$.images, editable), 2);
				form.line(line.toArray());
			}
			return form;
		}

		private Object readonly(Object key, boolean readonly) {
			return readonly ? Form.readonly(key) : key;
		}

		@Override
		public IComponent createFooter() {
			// services have no variants
			if (articleType == ArticleBase.ArticleType.article) {
				// The footer uses the same column count and width as the rows, so the add button
				// lines up with them.
				return TableRowFormFactory.createFooter(List.of(new AddVariantAction()), ROW_COLUMNS, ROW_COLUMN_WIDTH);
			} else {
				return null;
			}
		}
	}

	private class AddVariantAction extends Action {

		@Override
		public void run() {
			List<Article> articles = articlesFormElement.getValue();
			// The table must hold at least one article, otherwise get(0) throws.
			Article prototype = articles.get(0);

			Article variant = new Article();
			// Temporary ids count down, so each unsaved variant gets its own id.
			variant.id = Article.NEXT_TEMP_ID.getAndDecrement();
			variant.articleBase = prototype.articleBase;
			variant.prototype = prototype;
			variant.copyFromPrototype();
			// A new variant gets a stock quantity, so its row shows the stock input.
			variant.stockQty = new Article.ArticleStockQty();
			variant.stockQty.unit = Rendering.toString(prototype.articleBase.articleUnit);
			articles.add(variant);
			// The changed list is set back so that the table builds a row for the new variant.
			articlesFormElement.setValueAndFireChange(articles);
		}
	}

	/**
	 * The parts of an article: the content of a package or the articles of a bundle.
	 */
	private static class ArticlePartsFormElement extends ListFormElement<ArticlePart> {

		public ArticlePartsFormElement(List<ArticlePart> key, boolean editable) {
			super(key, editable);
		}

		@Override
		protected CharSequence render(ArticlePart part) {
			return ArticlePartsReadOnlyFormElement.text(part);
		}

		@Override
		protected Form<ArticlePart> createForm(boolean newObject) {
			Form<ArticlePart> form = new Form<>(2);
			form.line(new ArticleFormElement<>(ArticlePart.$.part), ArticlePart.$.qty);
			return form;
		}
	}

	/**
	 * Shows the images of an article side by side. Editable, every image can be removed or
	 * replaced, and an empty field at the end takes a new one.
	 */
	public static class ArticleImagesFormElement extends AbstractFormElement<List<ArticleImage>> {
		private final boolean editable;
		private final SwitchComponent component = Frontend.getInstance().createSwitchComponent();
		private List<ArticleImage> images;

		public ArticleImagesFormElement(List<ArticleImage> key) {
			this(key, false);
		}

		public ArticleImagesFormElement(List<ArticleImage> key, boolean editable) {
			super(key);
			this.editable = editable;
			height(3);
		}

		@Override
		public List<ArticleImage> getValue() {
			return images;
		}

		@Override
		public void setValue(List<ArticleImage> images) {
			this.images = images;
			List<IComponent> components = new ArrayList<>();
			if (images != null) {
				for (ArticleImage image : images) {
					// Read-only images get no listener, so they cannot be changed.
					Input<byte[]> input = Frontend.getInstance().createImage(editable ? source -> changed(image, (Input<byte[]>) source) : null);
					input.setValue(image.image);
					components.add(input);
				}
			}
			if (editable) {
				// Only an editable element gets the trailing empty field that accepts a new image.
				components.add(Frontend.getInstance().createImage(source -> changed(null, (Input<byte[]>) source)));
			}
			component.show(Frontend.getInstance().createHorizontalGroup(components.toArray(new IComponent[0])));
		}

		private void changed(ArticleImage image, Input<byte[]> input) {
			byte[] value = input.getValue();
			// The list is null when setValue got null, so it is created on the first added image.
			if (images == null) {
				images = new ArrayList<>();
			}
			// A null image means the trailing field: it adds an image, but only if one was chosen.
			if (image == null) {
				if (value != null) {
					ArticleImage newImage = new ArticleImage();
					newImage.image = value;
					images.add(newImage);
				}
			} else if (value == null) {
				images.remove(image);
			} else {
				image.image = value;
			}
			// rebuilt so that there is always exactly one empty field at the end
			setValue(images);
			fireChange();
		}

		@Override
		public IComponent getComponent() {
			return component;
		}
	}
}

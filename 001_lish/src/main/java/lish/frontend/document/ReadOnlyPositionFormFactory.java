/*
 * Builds read-only table row forms for the positions of a business document, with the row layout
 * chosen by position type. For each row, create reads the row's document to decide which optional
 * columns appear: variations, delivered and invoiced quantities for sales, and a VAT percentage.
 * It adds a second line when the position carries a reduction. createArticleLink turns an
 * article's number or text into an action that loads article views and opens an article page, or
 * falls back to a plain text element when no article is referenced.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.SalePosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.properties.Property;
import org.minimalj.util.resources.Resources;

public class ReadOnlyPositionFormFactory<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends PositionFormFactory<DOCUMENT, POS> {
	/**
	 * When true, article rows show number and text as action elements instead of plain bound
	 * fields; returned-article rows call createArticleLink whatever this flag says.
	 */
	private final boolean createLinks;
	
	public ReadOnlyPositionFormFactory(POS position, boolean isDirect, boolean createLinks) {
		super(null, position, isDirect);
		this.createLinks = createLinks;
	}

	@Override
	public Form<POS> create(POS rowPosition, int row, boolean editable) {
		Form<POS> form = createForm(editable);
		DOCUMENT document = rowPosition.getDocument();
		
		if (rowPosition.type == BusinessPosition.PositionType.article) {
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));
			// Only the number element is created with link set to true; the text element gets
			// false, so the two render differently even though both trigger the same action.
			Object articleFormElement = createLinks ? createArticleLink(rowPosition, document.positions, rowPosition.article, $.number, row, true) : $.number;
			Object textFormElement = createLinks ? createArticleLink(rowPosition, document.positions, rowPosition.article, $.text, row, false) : $.text;
			ArticleRow articleRow = new ArticleRow($.getPositionText(), articleFormElement, textFormElement, form.columns);
			if (document.hasVariations()) {
				articleRow.addVariation(document);
			}
			articleRow.add($.getQtyUnit(), 2);
			// Quantity columns for sales need both the template and the row to be sale positions;
			// the delivered column appears only when the row's sale has a delivery, while the
			// invoiced column always follows.
			if ($ instanceof SalePosition && rowPosition instanceof SalePosition) {
				SalePosition templateSalePosition = (SalePosition) $;
				SalePosition salePosition = (SalePosition) rowPosition;
				if (salePosition.sale.hasDelivery()) {
					articleRow.add($.qtyDelivered, 2);
				}
				articleRow.add(templateSalePosition.qtyInvoiced, 2);
			}
			// The VAT cell stays an empty string so its column slot is kept; the right-aligned
			// per-position percentage appears only when the document has no single VAT percent and
			// more than one VAT rate occurs.
			Object vatElement = "";
			if (document.vatPercent == null) {
				if (document.hasMoreThanOneVat) {
					vatElement = new TextFormElement($.getVatPercentText());
					LisheaneFrontend.setCssClass(((TextFormElement) vatElement).getComponent(), "textAlignRight");
				}
			}
			articleRow.add(vatElement, LisheaneForm.money($.getDisplayPrice()), LisheaneForm.money($.getDisplayValue()));
			form.line(articleRow.toArray());
			
			// A reduction adds a second, caption-free line: an empty spacer, the reduction text,
			// the modifier and the reduction value; reductionPercent selects the percentage, any
			// other non-null type selects the absolute reduction.
			if (rowPosition.reductionType != null) {
				BigDecimal modificationKey = (rowPosition.reductionType == BusinessPosition.ReductionType.reductionPercent) ? $.getReductionPercent() : $.reduction;
				TextFormElement modificationPriceFormElement = new TextFormElement(modificationKey);
				form.setIgnoreCaption(true);
				FormElementList formElementList = new FormElementList();
				formElementList.add("", 17);
				formElementList.add($.reductionText, 3);
				formElementList.add(modificationPriceFormElement, 2);
				formElementList.add(LisheaneForm.money($.getReductionValue()), 2);
				form.line(formElementList.toArray());
			}
			
		} else if (rowPosition.type == BusinessPosition.PositionType.articlePart) {
			// no position rendered. 
		} else if (rowPosition.type == BusinessPosition.PositionType.articleReturned) {
			// Returned articles get a blank number cell and empty padding between quantity and
			// price, so their price and value line up under those of normal article rows.
			form.setIgnoreCaption(true);
			Object textFormElement = createArticleLink(rowPosition, document.positions, rowPosition.article, $.text, row, false);
			ArticleRow formElements = new ArticleRow("", "", textFormElement, form.columns);
			formElements.add($.getQtyUnit(), 2).add("", 4);
			formElements.add("", LisheaneForm.money($.getDisplayPrice()), LisheaneForm.money($.getDisplayValue()));
			form.line(formElements.toArray());
		} else {
			// Every type other than article, articlePart and articleReturned is laid out by
			// fillNonArticleRow.
			fillNonArticleRow(form, $.getPositionText(), rowPosition, row, false);
		}
	
		return form;
	}
	
	/**
	 * The action label is the value of the property named by key, rendered from the position; the
	 * element caption is that property's display name, and link is passed through unchanged.
	 */
	public static Object createArticleLink(DocumentPosition<?, ?> position, List<? extends DocumentPosition<?, ?>> positions, Article.ArticleRef article, String key, int row, boolean link) {
		Property property = Keys.getProperty(key);
		String actionName = Rendering.toString(property.getValue(position));
		if (article != null) {
			Action action = new Action(actionName) {
				@Override
				public void run() {
					List<ArticleView> views = new ArrayList<>();
					// Loads one view per position, all from the same article id, so the list size
					// matches positions and views.get(row) stays in range for any valid row.
					for (int i = 0; i < positions.size(); i++) {
						views.add(Backend.execute(new ArticleLoader(article.id.intValue())).get(0));
					}
					// The page receives the view at the clicked row's index together with the
					// whole list.
					Frontend.show(new ArticlePage(views.get(row), views));
				}
			};
			return new ActionFormElement(action, Resources.getPropertyName(property), link);
		} else {
			// Without an article there is nothing to open, so the key is bound as a plain text
			// element.
			return new TextFormElement(key, 1);
		}
	}
}

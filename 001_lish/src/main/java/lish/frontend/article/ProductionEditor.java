/*
 * Books a quantity of one article into a stock, as production or as intake; the type also picks
 * the resource name used for the title. createObject fills in the article and a stock, and a blank
 * charge when the base has charges. createForm shows the charge field only if that blank exists,
 * so createObject must run first. save turns the position into a StockTrxTransaction and returns
 * the booked StockTrx.
 */
package lish.frontend.article;

import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.article.ProductionsEditor.ProductionPosition;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.ViewUtils;

/**
 * Books stock into stock for one article, as production or as intake. The twin of
 * ProductionsEditor for a single article.
 */
public class ProductionEditor extends Editor<ProductionPosition, StockTrx> {

	private final Article article;
	private final StockTrxType stockTrxType;

	public ProductionEditor(Article article, StockTrxType stockTrxType) {
		this.article = article;
		// Any other type is rejected here, before the editor opens, so getResourceName and save
		// only ever see production or intake.
		if (stockTrxType != StockTrxType.production && stockTrxType != StockTrxType.intake) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		return "StockTrxType." + stockTrxType;
	}

	@Override
	public String getTitle() {
		return getName();
	}

	@Override
	protected List<Action> createAdditionalActions() {
		return List.of();
	}

	@Override
	protected ProductionPosition createObject() {
		ProductionPosition position = new ProductionPosition();
		position.article = BusinessPosition.PositionArticle.of(article);
		position.stock = Stock.StockRef.getOnlyAvailableStock();
		if (article.articleBase.hasCharges()) {
			// the charge is typed in; the booking stores it or takes the existing one
			position.articleCharge = new ArticleCharge();
		}
		return position;
	}

	@Override
	protected Form<ProductionPosition> createForm() {
		Form<ProductionPosition> form = new Form<>(true, 7, 50);
		FormElementList line = new FormElementList();
		line.add(Form.readonly(ProductionPosition.$.article.number));
		line.add(Form.readonly(ProductionPosition.$.article.name), 3);
		// This relies on the blank charge set in createObject. For articles without charges, an
		// empty cell keeps quantity and stock in the same columns.
		if (getObject().articleCharge != null) {
			line.add(ProductionPosition.$.articleCharge.charge);
		} else {
			line.add("");
		}
		line.add(ProductionPosition.$.qty);
		line.add(new ComboBoxFormElement<>(ProductionPosition.$.stock, Stock.StockRef.getActives()));
		form.line(line.toArray());
		return form;
	}

	@Override
	public int getWidth() {
		return 1000;
	}

	@Override
	protected StockTrx save(ProductionPosition position) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = stockTrxType;
		// The position holds a PositionArticle; the transaction takes an ArticleRef view made from
		// it.
		transaction.toArticle = ViewUtils.view(position.article, new Article.ArticleRef());
		transaction.toQty = position.qty;
		transaction.toStock = position.stock;
		// A charge that was left empty, or that isCharge does not accept, is sent as null, so the
		// booking carries no charge.
		transaction.articleCharge = position.articleCharge != null && position.articleCharge.isCharge() ? position.articleCharge : null;
		return Backend.execute(transaction);
	}

}

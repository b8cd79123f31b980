/*
 * Unpacks stock of a package article into its part article. createObject prefills the model from
 * the viewed stock quantity and from the article's first part. The form recomputes toQty as
 * fromQty × partQty. save turns the model into a repacking StockTrxTransaction, taking from the
 * source stock and charge and adding to the chosen target stock.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.Calculation;
import lish.model.article.Article;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class ExtractPackageEditor extends Editor.SimpleEditor<ExtractPackageEditor.ExtractPackageEditModel> {
	private final StockQtyView stockQtyView;

	public ExtractPackageEditor(StockQtyView stockQtyView) {
		this.stockQtyView = stockQtyView;
	}

	@Override
	protected ExtractPackageEditModel createObject() {
		ExtractPackageEditModel editModel = new ExtractPackageEditModel();
		// Resolves the full StockQty behind the view to get the article, charge and stock
		// references.
		StockQty stockQty = ViewUtils.viewed(stockQtyView);
		editModel.fromArticle = stockQty.article;
		editModel.articleCharge = stockQty.articleCharge;
		editModel.fromStock = stockQty.stock;
		// The target stock defaults to the source stock.
		editModel.toStock = editModel.fromStock;
		// Only the first part of the article is used; an article with no parts makes get(0) throw
		// IndexOutOfBoundsException.
		Article article = Backend.read(Article.class, stockQty.article.id);
		editModel.toArticle = article.parts.get(0).part;
		editModel.partQty = article.parts.get(0).qty;
		// The quantity on stock becomes the upper bound checked in validate.
		editModel.stockQty = stockQtyView.qty;
		return editModel;
	}

	@Override
	protected Form<ExtractPackageEditModel> createForm() {
		Form<ExtractPackageEditModel> form = new Form<>(3);
		form.line(Form.readonly(ExtractPackageEditModel.$.fromArticle.number), Form.readonly(ExtractPackageEditModel.$.fromArticle.name));
		if (stockQtyView.chargeId != null) {
			// wenn Artikel chargenverwaltet, zusätzlich die Charge anzeigen
			form.line(Form.readonly(ExtractPackageEditModel.$.articleCharge.charge));
		}
		form.line(Form.readonly(ExtractPackageEditModel.$.toArticle.number), Form.readonly(ExtractPackageEditModel.$.toArticle.name));
		form.line(ExtractPackageEditModel.$.fromQty, Form.readonly(ExtractPackageEditModel.$.partQty), Form.readonly(ExtractPackageEditModel.$.toQty));
		List<Stock.StockRef> stockPlaces = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.place);
		// Target choices are limited to active stocks of type stock or place.
		form.line(Form.readonly(ExtractPackageEditModel.$.fromStock.name), "", new ComboBoxFormElement<>(ExtractPackageEditModel.$.toStock, stockPlaces));
		// Whenever fromQty changes, toQty is recomputed. For example, 2 packages with a partQty of
		// 12 give 24 parts.
		form.addDependency(ExtractPackageEditModel.$.fromQty, (fromQty, editModel) -> Calculation.multiply(fromQty, editModel.partQty), ExtractPackageEditModel.$.toQty);
		return form;
	}

	@Override
	protected ExtractPackageEditModel save(ExtractPackageEditModel editModel) {
		StockTrxTransaction trx = new StockTrxTransaction();
		trx.type = StockTrxType.repacking;
		trx.fromArticle = editModel.fromArticle;
		trx.fromQty = editModel.fromQty;
		trx.fromStock = editModel.fromStock;
		trx.articleCharge = editModel.articleCharge;
		trx.toArticle = editModel.toArticle;
		trx.toQty = editModel.toQty;
		trx.toStock = editModel.toStock;
		Backend.execute(trx);
		// The editor gets no object back.
		return null;
	}

	public static class ExtractPackageEditModel implements Validation {
		/**
		 * Property key object used to address the fields in the form and in validation messages.
		 */
		public static final ExtractPackageEditModel $ = Keys.of(ExtractPackageEditModel.class);
		public Article.ArticleRef fromArticle;
		public @NotEmpty BigDecimal fromQty;
		public BigDecimal stockQty;
		public Stock.StockRef fromStock;
		public ArticleCharge articleCharge;
		public Article.ArticleRef toArticle;
		public BigDecimal toQty;
		public @NotEmpty Stock.StockRef toStock;
		public BigDecimal partQty;

		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();
			// With 5 on stock, 6 or −1 are rejected while 0 and 5 pass. A missing value is left to
			// the @NotEmpty check.
			if (fromQty != null && (fromQty.signum() < 0 || fromQty.compareTo(stockQty) > 0)) {
				// negative or more than in stock
				validationMessages.add(Validation.createInvalidValidationMessage($.fromQty));
			}
			return validationMessages;
		}
	}
}

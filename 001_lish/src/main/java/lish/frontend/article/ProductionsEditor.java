/*
 * Books incoming stock, either production or intake, for a list of articles in one editor.
 * createObject builds one table row per article and presets each row with the single available
 * stock; an empty list still gets one blank row. Each row edits article, charge, quantity and
 * stock. The footer offers an add-line action only when charges or several stocks make extra rows
 * useful. On save, ProductionTransaction turns every row into its own StockTrxTransaction.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleView;
import lish.model.document.BusinessPosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.transaction.Transaction;

public class ProductionsEditor extends Editor.SimpleEditor<ProductionsEditor.ProductionEditModel> {

	private final List<ArticleView> articles;
	private final StockTrxType stockTrxType;

	public ProductionsEditor(List<ArticleView> articles, StockTrxType stockTrxType) {
		this.articles = articles;
		// Only production and intake are accepted, as these fill the to-side of a stock
		// transaction.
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
	protected ProductionEditModel createObject() {
		ProductionEditModel production = new ProductionEditModel();
		production.stockTrxType = stockTrxType;
		// Looked up once and shared by every preset row.
		Stock.StockRef onlyAvailableStock = Stock.StockRef.getOnlyAvailableStock();
		articles.stream().map(article -> {
			ProductionPosition productionPosition = new ProductionPosition();
			// Each row gets the full article read by its id, not the view passed in.
			productionPosition.article = BusinessPosition.PositionArticle.of(Backend.read(Article.class, article.articleId));
			productionPosition.stock = onlyAvailableStock;
			return productionPosition;
		}).forEach(production.positions::add);
		// Without this row an editor opened with no articles would show an empty table.
		if (articles.isEmpty()) {
			production.positions.add(new ProductionPosition());
		}
		return production;
	}

	@Override
	protected Form<ProductionEditModel> createForm() {
		Form<ProductionEditModel> form = new Form<>(true, 6, 40);
		form.line(new TableFormElement<ProductionPosition>(ProductionEditModel.$.positions, new ProductionPositionFormFactory(), true));
		return form;
	}

	protected class ProductionPositionFormFactory implements TableFormElement.TableRowFormFactory<ProductionPosition> {
		@Override
		public Form<ProductionPosition> create(ProductionPosition position, int row, boolean editable) {
			Form<ProductionPosition> form = new Form<>(editable, 9, 11);
			// Only the first row shows captions, so the table reads as one header with its rows.
			form.setIgnoreCaption(row > 0);

			FormElementList line = new FormElementList();
			
			line.add(new PositionFormFactory.PositionArticleFormElement(ProductionPosition.$.article));
			line.add(Form.readonly(ProductionPosition.$.article.name), 4);
			line.add(ProductionPosition.$.articleCharge);
			line.add(ProductionPosition.$.qty);
			line.add(new ComboBoxFormElement<>(ProductionPosition.$.stock, Stock.StockRef.getActives()));
			
			form.line(line.toArray());
			
			return form;
		}

		@Override
		public Frontend.IComponent createFooter() {
			// Checked only against the articles passed to the constructor, not against rows added
			// later.
			boolean hasCharges = articles.stream().anyMatch(a -> a.stockHandling == ArticleBase.StockHandling.qtyAndCharge);
			boolean moreThanOneStock = Backend.count(Stock.class, Stock.$.active()) > 1;
			// The add-line footer appears only when an article is handled with charges or more
			// than one active stock exists; null means no footer.
			if (hasCharges || moreThanOneStock) {
				return TableFormElement.TableRowFormFactory.createFooter(List.of(new AddIntakeLineAction()), 9, 11);
			} else {
				return null;
			}
		}
	}

	protected class AddIntakeLineAction extends Action {
		public AddIntakeLineAction() {
		}

		@Override
		public void run() {
			// Adds a blank row to the edited model; the user must fill in its article.
			getObject().positions.add(new ProductionPosition());
		}
	}

	@Override
	public int getWidth() {
		return 1100;
	}

	@Override
	protected ProductionEditModel save(ProductionEditModel model) {
		// The model is returned unchanged; the created stock transactions are not passed back.
		Backend.execute(new ProductionTransaction(model));
		return model;
	}

	/**
	 * Runs every row's StockTrxTransaction by calling its execute directly inside this one
	 * Transaction, rather than sending each row through Backend.execute.
	 */
	private static record ProductionTransaction(ProductionEditModel model) implements Transaction<Void> {

		@Override
		public Void execute() {
			for (ProductionPosition position : model.positions) {
				StockTrxTransaction transaction = new StockTrxTransaction();
				transaction.type = model.stockTrxType;
				// The position's article is copied into an ArticleRef view, which the
				// transaction's toArticle field takes.
				transaction.toArticle = ViewUtils.view(position.article, new Article.ArticleRef());
				transaction.toQty = position.qty;
				transaction.toStock = position.stock;
				transaction.articleCharge = position.articleCharge;
				transaction.execute();
			}
			return null;
		}
	}

	public static class ProductionEditModel {
		public static final ProductionEditModel $ = Keys.of(ProductionEditModel.class);

		/**
		 * Copied from the editor so the transaction, which only sees the model, knows which type
		 * to book.
		 */
		public StockTrxType stockTrxType;
		public List<ProductionPosition> positions = new ArrayList<>();
	}

	public static class ProductionPosition {
		public static final ProductionPosition $ = Keys.of(ProductionPosition.class);

		public BusinessPosition.PositionArticle article;

		@NotEmpty
		public BigDecimal qty;

		@NotEmpty
		public Stock.StockRef stock;

		public ArticleCharge articleCharge;
	}
}

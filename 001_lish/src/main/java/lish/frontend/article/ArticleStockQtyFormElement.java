/*
 * Edits an article's stock quantity, either as one number or as a list of per-stock rows. setValue
 * sums the rows into stockQty and picks what to show: nothing, a directly editable number field,
 * or that field made read-only inside a lookup that opens ArticleStockQtyEditor. In direct mode,
 * getValue writes the typed number back into the first row, creating that row if needed. The
 * nested editor edits a clone of the value, and its saved result comes back through setValue and
 * fireChange. setValue must run before getValue, because both read and change the shared
 * articleStockQty and shownComponent.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.model.article.Article.ArticleRef;
import lish.model.article.Article.ArticleStockQty;
import lish.model.stock.Stock;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;

public class ArticleStockQtyFormElement extends AbstractFormElement<ArticleStockQty> {
	/**
	 * Returned by getComponent; its content is replaced on each setValue call.
	 */
	private final SwitchComponent component;
	/**
	 * Whatever setValue last showed, or null if nothing; getValue compares it with the delegate's
	 * component to detect direct-edit mode.
	 */
	private IComponent shownComponent;
	private BigDecimalFormElement delegate;
	/**
	 * Created on the first multi-stock setValue and reused afterwards.
	 */
	private Input<String> lookup;
	private ChangeListener<FormElement<?>> changeListener;

	/**
	 * The object passed to setValue; getValue changes and returns this same instance.
	 */
	private ArticleStockQty articleStockQty;

	protected ArticleStockQtyFormElement(ArticleStockQty key) {
		super(key);
		component = Frontend.getInstance().createSwitchComponent();
		delegate = new BigDecimalFormElement(StockQty.$.qty, true);
	}

	@Override
	public void setValue(ArticleStockQty articleStockQty) {
		this.articleStockQty = articleStockQty;
		// The total is written onto the object being stored, e.g. rows with qty 3 and 2 give
		// stockQty 5, and a null row list gives null.
		articleStockQty.stockQty = this.articleStockQty.stockQtys != null ? LisheaneRepository.sum(this.articleStockQty.stockQtys.stream(), sq -> sq.qty) : null;
		delegate.setValue(articleStockQty.stockQty);
		// Example: a company with no stocks and no rows shows nothing; one stock with at most one
		// row shows the editable field.
		int stockCount = articleStockQty.getCompanyStockCount();
		if (stockCount < 1 && (articleStockQty.stockQtys == null || articleStockQty.stockQtys.isEmpty())) {
			shownComponent = null;
		} else if (stockCount == 1 && (articleStockQty.stockQtys == null || articleStockQty.stockQtys.size() <= 1)) {
			// a single stock can be edited directly
			delegate.setEnabled(true);
			shownComponent = delegate.getComponent();
		} else {
			// several stocks are edited in a separate editor
			delegate.setEnabled(false);
			if (lookup == null) {
				// The lookup wraps the delegate's component, so the summed quantity stays visible
				// while the lookup action opens articleInventory.
				lookup = Frontend.getInstance().createLookup((Input<String>)delegate.getComponent(), this::articleInventory);
				LisheaneFrontend.setCssClass(lookup, "lookupRight");
			}
			shownComponent = lookup;
		}
		
		component.show(shownComponent);
	}
	
	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
	    super.setChangeListener(changeListener);
	    // Edits in the delegate are reported with this element as the source, so the surrounding
	    // form sees the ArticleStockQty field change.
	    delegate.setChangeListener(source -> changeListener.changed(this));
	}	
	
	private void articleInventory() {
		new ArticleStockQtyEditor(articleStockQty).run(result -> {
			// Going through setValue recomputes the sum and the shown view, e.g. a result with a
			// single row switches back to the direct field.
			setValue(result);
			fireChange();
		});
	}

	@Override
	public ArticleStockQty getValue() {
		// Only direct-edit mode writes back; in lookup mode the rows were already set by the
		// editor.
		if (shownComponent == delegate.getComponent()) {
			if (articleStockQty.stockQtys == null) {
				articleStockQty.stockQtys = new ArrayList<>();
			}
			if (articleStockQty.stockQtys.isEmpty()) {
				StockQty stockQty = new StockQty();
				stockQty.article = new ArticleRef();
				stockQty.article.id = -1;
				// Uses the first active stock of type stock or place as the target for a newly
				// typed quantity.
				stockQty.stock = Backend.findOne(StockRef.class, StockRef.$.active().and(By.field(Stock.$.type, StockType.stock).or(By.field(Stock.$.type, StockType.place))));
				articleStockQty.stockQtys.add(stockQty);
			}
			// Only the first row receives the typed value.
			articleStockQty.stockQtys.get(0).qty = delegate.getValue();
		}
		return articleStockQty;
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	public static class ArticleStockQtyEditor extends Editor.SimpleEditor<ArticleStockQty> {
		// placeholder article (id -1) assigned to the edited rows
		private static ArticleRef dummyArticle = new ArticleRef();

		private final ArticleStockQty articleStockQty;
		private TableFormElement<StockQty> tableFormElement;

		public ArticleStockQtyEditor(ArticleStockQty articleStockQty) {
			this.articleStockQty = Objects.requireNonNull(articleStockQty);
		}

		@Override
		protected ArticleStockQty createObject() {
			// Editing a clone leaves the original unchanged until the saved result is handed back.
			ArticleStockQty object = CloneHelper.clone(articleStockQty);
			if (object.stockQtys == null) {
				object.stockQtys = new ArrayList<>();
			}
			// Adds an empty row for each stock not yet listed, e.g. stocks A, B, C with a row for
			// A gives rows A, B and C.
			if (articleStockQty.showAllStocks()) {
				List<Integer> stockIds = object.stockQtys.stream().map(st -> st.stock.id).toList();
				for (StockRef stock : object.getStocks()) {
					if (!stockIds.contains(stock.id)) {
						StockQty stockQty = new StockQty();
						stockQty.stock = stock;
						object.stockQtys.add(stockQty);
					}
				}
			}
			// Guarantees at least one row in the table.
			if (object.stockQtys.isEmpty()) {
				object.stockQtys.add(new StockQty());
			}
			dummyArticle.id = -1;
			object.stockQtys.forEach(sq -> sq.article = dummyArticle);
			return object;
		}

		@Override
		protected Form<ArticleStockQty> createForm() {
			Form<ArticleStockQty> form = new Form<>(true, 2);
			// The table element is kept so AddArticleStockAction can refresh it.
			form.line(tableFormElement = new TableFormElement<StockQty>(ArticleStockQty.$.stockQtys, new ArticleStockQtyTableRowFormFactory(articleStockQty.unit), true));
			return form;
		}

		@Override
		public int getHeight() {
			return 300;
		}

		private class ArticleStockQtyTableRowFormFactory implements TableRowFormFactory<StockQty> {
			private final String unit;

			public ArticleStockQtyTableRowFormFactory(String unit) {
				this.unit = unit;
			}

			@Override
			public Form<StockQty> create(StockQty object, int row, boolean editable) {
				// Four columns when a unit is shown beside the quantity, otherwise three.
				Form<StockQty> form = new Form<>(true, unit != null ? 4 : 3, 50);
				// Only the first row shows captions.
				form.setIgnoreCaption(row > 0);
				FormElementList line = new FormElementList();
				if (articleStockQty.showAllStocks()) {
				    line.add(StockQty.$.stock, 2);
				} else {
					// The choice is limited to the stocks returned by getStocks().
					ComboBoxFormElement<StockRef> stockFormElement = new ComboBoxFormElement<StockRef>(StockQty.$.stock, getObject().getStocks());
					line.add(stockFormElement, 2);
				}
				line.add(StockQty.$.qty, 1);
				if (unit != null) {
					line.add(unit, 1);
				}
				form.line(line.toArray());
				return form;
			}

			@Override
			public IComponent createFooter() {
				// No add button when every stock already has a row.
				if (getObject().showAllStocks()) {
					return null;
				}
				List<Action> actions = List.of(new AddArticleStockAction());
				return TableRowFormFactory.createFooter(actions, 3, 1);
			}
		}

		@Override
		protected ArticleStockQty save(ArticleStockQty articleStockQty) {
			// Drops rows without a quantity or stock, including the blank rows added by
			// createObject.
			articleStockQty.stockQtys.removeIf(sq -> EmptyObjects.isEmpty(sq.qty) || EmptyObjects.isEmpty(sq.stock));
			return articleStockQty;
		}

		private class AddArticleStockAction extends Action {
			@Override
			public void run() {
				StockQty newStockQty = new StockQty();
				newStockQty.article = dummyArticle;
				getObject().stockQtys.add(newStockQty);
				// Setting the list again makes the new row appear in the table.
				tableFormElement.setValue(getObject().stockQtys);
			}
		}
	}

}

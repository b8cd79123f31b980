/*
 * Shows one article read-only in a six-column form and lets the user step through a list of
 * articles with wheel navigation. setObject is the central entry point: it loads the article's
 * details from the backend when they are missing, pushes the view into the form if the form
 * exists, and rebinds the action group. The constructor, wheel, the edit actions and the editors'
 * finished callbacks all route back through it. The form is built lazily in getContent, so a
 * setObject call before that only stores the view. Nested list elements show prices, stock, sales,
 * purchases and monthly sales, and offer actions that create sales or purchases or edit prices
 * before reloading the details.
 */
package lish.frontend.article;

import static lish.frontend.util.LisheaneForm.money;
import static lish.frontend.util.LisheaneFrontend.setCssClass;
import static org.minimalj.model.Keys.getProperty;
import static org.minimalj.model.ViewUtils.viewed;
import static org.minimalj.util.CloneHelper.deepCopy;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.article.ArticleDetailLoader;
import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticleForm.ArticleImagesFormElement;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu.NewSaleEditModel;
import lish.frontend.sale.NewSaleMenu.NewSalePosition;
import lish.frontend.sale.SaleCreator;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.ReadOnlyListFormElement;
import lish.frontend.util.WeightFormElement;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase.ArticleType;
import lish.model.article.ArticleBase.SerialNumberHandling;
import lish.model.article.ArticleBase.StockHandling;
import lish.model.article.ArticleDetailView.ArticeDetailDocument;
import lish.model.article.ArticleDetailView.ArticeDetailSaleMonthly;
import lish.model.article.ArticlePrice;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.stock.StockQtyView;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.IContent;
import org.minimalj.frontend.Frontend.Input;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.ListFormElement;
import org.minimalj.frontend.form.element.LocalDateFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TableFormElement.TableRowFormFactory;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.page.Page.WheelPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class ArticlePage implements WheelPage {

	/**
	 * Null until getContent first runs; setObject checks for this before updating it.
	 */
	private Form<ArticleView> form;
	private ArticleView articleView;
	/**
	 * Articles to wheel through; after the constructor it is never null.
	 */
	private List<ArticleView> allObjects;
	private final ObjectActionGroup<ArticleView> actions;

	public ArticlePage(ArticleView articleView, List<ArticleView> allObjects) {
		super();
		// A null list becomes an empty one so the wheel methods can call size without checks; with
		// an empty list getMaxIndex is 0 and wheel does nothing.
		this.allObjects = allObjects != null ? allObjects : List.of();

		// Created without an object; setObject at the end of the constructor binds the current
		// view, which the accept methods of the actions are then checked against.
		actions = new ObjectActionGroup<ArticleView>(null);
		actions.add(new ArticleEditAction());
		actions.add(new ChargeTableAction());
		actions.add(new SerialNumberTableAction());
		// Four stock transaction actions: intake and production use the producing variant,
		// delivery and consumation the consuming one.
		actions.add(new ArticleTablePage.ProduceArticleTableAction(StockTrxType.intake));
		actions.add(new ArticleTablePage.ConsumeArticleTableAction(StockTrxType.delivery));
		actions.add(new ArticleTablePage.ProduceArticleTableAction(StockTrxType.production));
		actions.add(new ArticleTablePage.ConsumeArticleTableAction(StockTrxType.consumation));
		actions.add(new ArticleTablePage.ArticleSaleAction());
		actions.add(new ArticleTablePage.ArticlePurchaseAction());
		actions.add(new ArticleTablePage.ActivateTableAction());
		actions.add(new ArticleTablePage.DeactivateTableAction());

		// reload the currently shown article, which may differ from the initial one after wheeling
		actions.setFinishedListener(a -> setObject(Backend.execute(new ArticleLoader(this.articleView.articleId)).get(0)));

		// Must run after the action group is filled, because setObject also hands the view to the
		// actions.
		setObject(articleView);
	}

	public ArticleView getArticleView() {
		return articleView;
	}

	/**
	 * The passed view is changed in place. An entry of allObjects gains its detail on first
	 * display and reuses it when wheeled to again, without a reload.
	 */
	protected void setObject(ArticleView articleView) {
		this.articleView = articleView;

		if (articleView.detail == null) {
			articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
			// Copying article and articleBase from the detail lets the form paths under
			// ArticleView.$.article and articleBase resolve.
			articleView.article = articleView.detail.article;
			articleView.articleBase = articleView.detail.article.articleBase;
		}

		if (form != null) {
			form.setObject(articleView);
		}
		actions.setObject(articleView);
	}

	@Override
	public Integer getCurrentWheelIndex() {
		int i = 0;
		// Linear search by articleId. If the current article is not in the list, the result is
		// allObjects.size(): with three entries it is 3, so wheel(-1) shows index 2 and wheel(1)
		// does nothing.
		while (i < allObjects.size() && !allObjects.get(i).articleId.equals(articleView.articleId)) {
			i++;
		}
		return i;
	}

	@Override
	public Integer getMaxIndex() {
		return allObjects.size();
	}

	@Override
	public void wheel(int diff) {
		// There is no wrap-around; for example, index 0 with diff -1 gives -1 and the call is
		// ignored.
		int newIndex = getCurrentWheelIndex() + diff;
		if (newIndex >= 0 && newIndex < allObjects.size()) {
			setObject(allObjects.get(newIndex));
		}
	}

	@Override
	public IContent getContent() {
		if (form == null) {
			form = new Form<>(false, 6);

			form.group("description");

			// A key listed twice, such as name, spans two of the six columns, and an empty string
			// leaves a cell blank.
			form.line(ArticleView.$.number, ArticleView.$.name, ArticleView.$.name, ArticleView.$.barcode, ArticleView.$.articleBase.type, "");
			TextFormElement descriptionFormElement = new TextFormElement(ArticleView.$.articleBase.description, 10);			
			setCssClass(descriptionFormElement.getComponent(), "description");			
			ArticleImagesFormElement imagesFormElement = new ArticleImagesFormElement(ArticleView.$.article.images);
			// The description element is passed three times and the images element twice, so
			// together they take five columns of this line.
			form.line(descriptionFormElement, descriptionFormElement, descriptionFormElement, imagesFormElement, imagesFormElement, "");
			
			form.group("base");
			form.line(ArticleView.$.articleBase.articleGroup, ArticleView.$.articleBase.salesCategory, ArticleView.$.articleBase.articleBrand, ArticleView.$.articleBase.countryOfOrigin, "", "");
			form.line(ArticleView.$.variant, ArticleView.$.variant, new WeightFormElement(ArticleView.$.weight, false), ArticleView.$.volume, new ArticleDimensionsFormElement(ArticleView.$.articleDimensions, false));
			form.line(ArticleView.$.articleBase.articleUnit, ArticleView.$.articleBase.stockHandling, ArticleView.$.articleBase.serialNumberHandling, ArticleView.$.articleBase.vatType, ArticleView.$.articleBase.vat, new ArticlePartsReadOnlyFormElement(ArticleView.$.article.parts));
			form.line(money(ArticleView.$.purchasePrice), money(ArticleView.$.costPrice), money(ArticleView.$.uvp), money(ArticleView.$.price), "", "");

			form.group("business");
			// All five list elements share one line so that business figures sit side by side.
			form.line(new PriceListFormElement(ArticleView.$.article.prices), new StockQtyListFormElement(ArticleView.$.detail.stockQtyList), new DocumentListFormElement(ArticleView.$.detail.sales, Sale.class), new DocumentListFormElement(ArticleView.$.detail.purchases, Purchase.class), new MonthlySalesFormElement(ArticleView.$.detail.monthlySales), "");
			
			if (articleView != null) {
				// setObject skipped the form while it was null, so the stored view is pushed in
				// here.
				form.setObject(articleView);
			}
		}
		return form.getContent();
	}
	
	@Override
	public int getMaxWidth() {
		return 1350;
	}

	/**
	 * Renders each stock entry as its stock place name, or the stock name when there is no place,
	 * followed by the quantity with its unit.
	 */
	private static class StockQtyListFormElement extends ListFormElement<StockQtyView> {

		public StockQtyListFormElement(List<StockQtyView> key) {
			super(key, false);
		}

		@Override
		protected CharSequence render(StockQtyView stockQtyView) {
			return (stockQtyView.stockPlaceName != null ? stockQtyView.stockPlaceName : stockQtyView.stockName) + ": " + stockQtyView.getQtyUnit();
		}

		@Override
		protected Form<StockQtyView> createForm(boolean editable) {
			return null;
		}
	}

	/**
	 * Shows sales per month, padding in the current month when the loaded data has no entry for
	 * it.
	 */
	private static class MonthlySalesFormElement extends ListFormElement<ArticeDetailSaleMonthly> {

		public MonthlySalesFormElement(List<ArticeDetailSaleMonthly> key) {
			super(key, false);
		}

		@Override
		public IComponent getComponent() {
			IComponent component = super.getComponent();
			setCssClass(component, "multiline");
			return component;
		}
		
		@Override
		public void setValue(List<ArticeDetailSaleMonthly> list) {
			if (list != null) {
				// Loaded months are compared with the first day of the current month, so they only
				// match if they are stored as the first of their month.
				LocalDate currentMonth = LocalDate.now().withDayOfMonth(1);
				ArrayList<ArticeDetailSaleMonthly> shownMonths = new ArrayList<>();
				
				if (list.stream().noneMatch(ads -> ads.month.equals(currentMonth))) {
				  ArticeDetailSaleMonthly sale = new ArticeDetailSaleMonthly();
					sale.month = currentMonth;
					sale.qty = BigDecimal.ZERO;
					shownMonths.add(sale);
					// The zero entry takes one slot, so at most 11 loaded months remain. For
					// example, 12 loaded months without the current one show as the zero entry
					// plus the first 11, which makes 12.
					list = list.subList(0, Math.min(list.size(), 11));
				}
				// When the current month is already present, the loaded list is shown unchanged
				// and untrimmed.
				shownMonths.addAll(list);
				super.setValue(shownMonths);
			} else {
				super.setValue(list);
			}
		}
		@Override
		protected CharSequence render(ArticeDetailSaleMonthly detailSaleMonthly) {
			return detailSaleMonthly.getSumByMonth();
		}

		@Override
		protected Form<ArticeDetailSaleMonthly> createForm(boolean editable) {
			return null;
		}
	}

	private class DocumentListFormElement extends ReadOnlyListFormElement<ArticeDetailDocument> {
		/**
		 * Chooses the caption resource, the add action, and the type used to read the full
		 * document when an entry is clicked.
		 */
		private Class<? extends BusinessDocument<?, ?>> clazz;

		public DocumentListFormElement(List<ArticeDetailDocument> key, Class<? extends BusinessDocument<?, ?>> clazz) {
			super(key);
			this.clazz = clazz;
		}

		@Override
		public String getCaption() {
			return Resources.getString(clazz == Sale.class ? "sales" : "purchases");
		}

		@Override
		public IComponent getComponent() {
			IComponent component = super.getComponent();
			setCssClass(component, "multiline");
			return component;
		}

		@Override
		protected IComponent render(ArticeDetailDocument detailDocument) {
			// Each entry becomes clickable text that reads the full document by id with clazz and
			// opens it on its own page.
			Action action = new Action(detailDocument.render().toString()) {
				@Override
				public void run() {
					BusinessDocument<?, ?> businessDocument = (BusinessDocument<?, ?>) Backend.read(clazz,
							detailDocument.id);
					Frontend.show(new BusinessDocumentPage(businessDocument, null));
				}
			};
			IComponent textField = Frontend.getInstance().createText(action);
			setCssClass(textField, "formElementActionText");

			return textField;
		}

		@Override
		protected List<Action> getActions() {
			// Sale lists offer a new sale; any other class offers a new purchase.
			return List.of(clazz == Sale.class ? new SaleArticleAction() : new PurchaseArticleAction());
		}
	}

	private class SaleArticleAction extends Action {

		@Override
		public void run() {
			// Starts a sale with one position for this article at quantity one.
			NewSaleEditModel saleEditModel = new NewSaleEditModel();
			PositionArticle positionArticle = Backend.read(PositionArticle.class, articleView.articleId);
			saleEditModel.positions = List.of(new NewSalePosition(positionArticle, BigDecimal.ONE));
			Consumer<Sale> finished = s -> {
				// Only the detail is reloaded here. The article and articleBase references are not
				// refreshed, unlike in setObject.
				articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
				form.setObject(articleView);
			};
			new SaleCreator(saleEditModel).run(finished);
		}
	}

	private class PurchaseArticleAction extends Action {

		@Override
		public void run() {
			Purchase purchase = new Purchase();
			// Passes the single supplier, or null when none or several are known.
			purchase.init(getFirstSupplier(articleView));
			PurchasePosition position = new PurchasePosition();
			position.purchase = purchase;
			// The new purchase holds only this position, so it gets index 0.
			position.pos = 0;
			position.setArticle(Backend.read(Article.class, articleView.articleId), null);
			purchase.positions.add(position);
			new PurchaseEditor().from(purchase).run(p -> {
				articleView.detail = Backend.execute(new ArticleDetailLoader(articleView));
				form.setObject(articleView);
			});
		}
		
		private Person getFirstSupplier(ArticleView articleView) {
			// Reads the article again from the backend. Only exactly one supplier article yields a
			// supplier; zero or several return null.
			Article article = Backend.read(Article.class, articleView.articleId);
			if (article.supplierArticles.size() == 1)
				return viewed(article.supplierArticles.get(0).supplier);
			else
				return null;
		}

	}

	/**
	 * Lists the article's prices and offers the price editor as its action.
	 */
	private class PriceListFormElement extends ReadOnlyListFormElement<ArticlePrice> {

		public PriceListFormElement(List<ArticlePrice> key) {
			super(key);
		}

		@Override
		protected List<Action> getActions() {
			return List.of(new ArticlePricesEditor());
		}

	}

	@Override
	public List<Action> getActions() {
		// The items come from the shared action group, whose object setObject keeps on the current
		// article.
		return actions.getItems();
	}	
	
	private class ChargeTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return ChargeTablePage.class.getSimpleName();
		}

		@Override
		protected boolean accept(ArticleView entity) {
			// Charges apply only to articles whose stock is handled by quantity and charge.
			return entity != null && entity.stockHandling == StockHandling.qtyAndCharge;
		}

		@Override
		public void run() {
			// Opens the charge table as a detail next to this page, for the article bound to the
			// action group.
			Frontend.showDetail(ArticlePage.this, new ChargeTablePage(getSelectedObject()));
		}

	}

	private class SerialNumberTableAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		protected String getResourceName() {
			return SerialNumberTablePage.class.getSimpleName();
		}

		@Override
		protected boolean accept(ArticleView entity) {
			// Offered for every serial number handling except none.
			return entity != null && entity.serialNumberHandling != SerialNumberHandling.none;
		}

		@Override
		public void run() {
			Frontend.showDetail(ArticlePage.this, new SerialNumberTablePage(getSelectedObject()));
		}

	}	

	public class ArticleEditAction extends TablePage.AbstractObjectAction<ArticleView> {

		@Override
		public void run() {
			// The editor is picked from the current article's type. A service result is reloaded
			// by id through ArticleLoader. For other articles, the edited result is deep-copied
			// into the existing view object, which may also be an entry of allObjects.
			if (articleView.type == ArticleType.service) {
				new ServiceEditor(getSelectedObject()).run(result -> ArticlePage.this.setObject(Backend.execute(new ArticleLoader(result.id)).get(0)));
			} else {
				new ArticleEditor(getSelectedObject()).run(r -> {
					deepCopy(r, articleView);
					ArticlePage.this.setObject(articleView);
				});
			}
		}
	}

	/**
	 * Edits the prices of a clone of the shown article. save writes the article and reloads its
	 * view, and finished shows that view on the page.
	 */
	public class ArticlePricesEditor extends Editor<Article, ArticleView> {
		
		private TableFormElement<ArticlePrice> pricesFormElement;

		@Override
		protected Article createObject() {
			// Working on a clone leaves the shown article unchanged if the editor is cancelled.
			Article article = CloneHelper.clone(articleView.article);
			if (article.prices.isEmpty()) {
				ArticlePrice newPrice = new ArticlePrice();
				newPrice.currency = Settings.get().currency;
				newPrice.prototype = true;
				// The price list is empty at this point, so the reduce yields zero and the
				// prototype price gets a minimum quantity of 1.
				newPrice.minQty = article.prices.stream().map(p -> p.minQty).reduce(BigDecimal.ZERO, BigDecimal::max)
						.add(BigDecimal.ONE);
				article.prices.add(newPrice);
			}
			return article;
		}

		@Override
		protected Form<Article> createForm() {
			Form<Article> form = new Form<>(3);
			form.line(Form.readonly(Article.$.number), Form.readonly(Article.$.name));
			pricesFormElement = new TableFormElement<>(Article.$.prices, new ArticlePriceFormFactory(), true);
			form.line(pricesFormElement);
			return form;
		}
		
		protected class ArticlePriceFormFactory implements TableRowFormFactory<ArticlePrice> {

			@Override
			public Form<ArticlePrice> create(ArticlePrice entity, int row, boolean editable) {

				// Every row offers adding a price after itself; deleting is offered only while
				// more than one price exists.
				ActionGroup actionGroup = new ActionGroup("");
				// The last price row is kept, as new rows are added from an existing one.
				if (getObject().prices.size() > 1) {
					actionGroup.add(new DeleteArticlePriceAction(row));
				}
				actionGroup.add(new AddArticlePriceAction(row));
				
				ArticlePriceFormElement minQtyFormElement = new ArticlePriceFormElement(ArticlePrice.$.minQty, actionGroup);
				
				Form<ArticlePrice> form = new Form<>(true, 6, 33);
				// Only the first row shows captions, so the table has one header.
				form.setIgnoreCaption(row > 0);
				form.line(
						minQtyFormElement, ArticlePrice.$.tariff, dateWithPlaceHolder(ArticlePrice.$.from, editable),
						dateWithPlaceHolder(ArticlePrice.$.to, editable), new CurrencyFormElement(ArticlePrice.$.currency),
						ArticlePrice.$.price);
				return form;
			}
		}

		/**
		 * getProperty resolves the $ key to its property. The placeholder is set only when the
		 * component is a JSON text field; other components get none.
		 */
		private LocalDateFormElement dateWithPlaceHolder(LocalDate articleProperty, boolean editable) {
			LocalDateFormElement localDateFormElement = new LocalDateFormElement(getProperty(articleProperty), editable);
			if (localDateFormElement.getComponent() instanceof JsonTextField) {
				String placeholder = Resources.getString("Placeholder.LocalDate");
				((JsonTextField) localDateFormElement.getComponent()).setPlaceholder(placeholder);
			}
			return localDateFormElement;			
		}
		
		public class DeleteArticlePriceAction extends Action {
			private final int row;

			public DeleteArticlePriceAction(int row) {
				this.row = row;
			}

			@Override
			public void run() {
				// Removes by the row index captured when the row form was built; updatePrices then
				// rebuilds the rows so the indexes match again.
				getObject().prices.remove(row);
				updatePrices();
			}
		}

		public class AddArticlePriceAction extends Action {
			private final int row;

			public AddArticlePriceAction(int row) {
				this.row = row;
			}

			@Override
			protected String getResourceName() {
				// The prefix keys the action's text under the editor's resources.
				return "ArticlePricesEditor." + getClass().getSimpleName();
			}

			@Override
			public void run() {
				ArticlePrice articlePrice = new ArticlePrice();
				// The new price starts from the row it was added after. It copies that row's
				// currency, and, if the row has an end date, starts the day after it and copies
				// its minimum quantity. A row ending on a month's last day thus yields a start on
				// the first of the next month.
				ArticlePrice previousArticlePrice = getObject().prices.get(row);
				articlePrice.currency = previousArticlePrice.currency;
				if (previousArticlePrice.to != null) {
					articlePrice.from = previousArticlePrice.to.plusDays(1);
					articlePrice.minQty = previousArticlePrice.minQty;
				}
				// Inserted directly below the source row; later rows shift down by one.
				getObject().prices.add(row + 1, articlePrice);
				updatePrices();
			}
		}

		/**
		 * Shows the minimum quantity inside a lookup that carries the row's add and delete
		 * actions. The value and the change listener go to the inner decimal element, while the
		 * lookup is what is displayed.
		 */
		private static class ArticlePriceFormElement extends AbstractFormElement<BigDecimal> {

			private final BigDecimalFormElement formElement;
			private final Input<String> lookup;

			public ArticlePriceFormElement(BigDecimal key, ActionGroup actionGroup) {
				super(key);
				formElement = new BigDecimalFormElement(key, true);
				// The cast relies on the decimal element's component being a string input.
				lookup = Frontend.getInstance().createLookup((Input<String>) formElement.getComponent(), actionGroup);
				setCssClass(lookup, "lookupRight");
			}

			@Override
			public void setValue(BigDecimal value) {
				formElement.setValue(value);
			}

			@Override
			public BigDecimal getValue() {
				return formElement.getValue();
			}

			@Override
			public IComponent getComponent() {
				return lookup;
			}

			@Override
			public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
				formElement.setChangeListener(changeListener);
			}
		}

		private void updatePrices() {
			// Clearing the cache forces new row forms. Cached ones would keep stale row indexes in
			// their actions and a stale choice about offering delete.
			pricesFormElement.clearFormCache();
			pricesFormElement.setValueAndFireChange(getObject().prices);
		}

		@Override
		protected ArticleView save(Article object) {
			Backend.update(object);
			// Reloading by id returns the view with its derived fields; the first result is used.
			return Backend.execute(new ArticleLoader(object.id)).get(0);
		}

		@Override
		protected void finished(ArticleView result) {
			// Routes the reloaded view through setObject, which updates the form and rebinds the
			// actions.
			ArticlePage.this.setObject(result);
		}
	}

}

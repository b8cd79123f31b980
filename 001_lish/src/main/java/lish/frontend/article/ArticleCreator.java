/*
 * Builds and saves a new article together with its ArticleBase, then offers a follow-up action.
 * createObject fills defaults from Settings and Account and a fresh article number. It can also
 * copy fields from a prototype article, or from a business position and its document's supplier.
 * save hands the whole ArticleView to SaveArticleWithVariantsTransaction. When no position is
 * involved, finished opens ArticleCreatorPostWizard, which reloads the saved article and can start
 * another creator, a direct or delivery sale, or a purchase.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.article.SaveArticleWithVariantsTransaction;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.DirectSaleCreator;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleSupplier;
import lish.model.article.ArticleUnit;
import lish.model.article.ArticleView;
import lish.model.article.SupplierArticle;
import lish.model.common.Numbering;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;

public class ArticleCreator extends Editor.SimpleEditor<ArticleView> {

	/**
	 * At most one of prototype and position is set by the constructors; both stay null for the
	 * type-only constructor.
	 */
	private final ArticleBase.ArticleType articleType;
	private final Article prototype;
	private final BusinessPosition<?, ?> position;
	/**
	 * Kept alongside the superclass copy so the wizard can pass the same listener to a follow-up
	 * creator.
	 */
	private Consumer<ArticleView> finishedListener;

	public ArticleCreator(ArticleBase.ArticleType articleType) {
		this.articleType = articleType;
		this.prototype = null;
		this.position = null;
	}

	public ArticleCreator(Article prototype) {
		this.prototype = prototype;
		this.articleType = ArticleBase.ArticleType.article;
		this.position = null;
	}

	public ArticleCreator(BusinessPosition<?, ?> position, ArticleBase.ArticleType articleType) {
		this.prototype = null;
		this.articleType = articleType;
		this.position = position;
	}

	@Override
	protected ArticleView createObject() {
		ArticleView articleView = new ArticleView();
		articleView.articleBase = new ArticleBase();
		articleView.articleBase.type = articleType;
		articleView.articleBase.articleUnit = ArticleUnit.piece();
		// Only the article type gets the article accounts; any other type gets the service
		// accounts.
		articleView.articleBase.accountRevenue = articleType == ArticleBase.ArticleType.article ? Account.get().revenueArticle : Account.get().revenueService;
		articleView.articleBase.accountExpense = articleType == ArticleBase.ArticleType.article ? Account.get().expenseArticle : Account.get().expenseService;
		articleView.articleBase.vatType = Settings.get().defaultVatType;
		articleView.articleBase.vat = Settings.get().defaultVat;

		Article article = new Article();
		// Each unsaved article takes the next value of a shared decrementing counter as its
		// temporary id.
		article.id = Article.NEXT_TEMP_ID.getAndDecrement();
		// A number is drawn even when a prototype follows; the prototype's number then replaces
		// it.
		article.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.article));
		article.articleBase = articleView.articleBase;
		articleView.articles.add(article);

		if (prototype != null) {
			article.number = prototype.number;
			article.name = prototype.name;
			article.price = prototype.price;
			article.variant = prototype.variant;
		}

		// From a position, the article takes its text as name and its price as purchase price, and
		// stock is counted by quantity.
		if (position != null) {
			article.name = position.text;
			article.purchasePrice = position.price;
			article.articleBase.stockHandling = ArticleBase.StockHandling.qty;
			PersonView supplier = position.getDocument().getPerson();
			// A supplier entry is added only when the document's person exists and already has an
			// id; its name fields and the document currency are copied.
			if (supplier != null && supplier.id != null) {
				SupplierArticle supplierArticle = new SupplierArticle();
				supplierArticle.supplier = new ArticleSupplier.SupplierView();
				supplierArticle.supplier.id = supplier.id;
				supplierArticle.supplier.name = supplier.name;
				supplierArticle.supplier.firstName = supplier.firstName;
				supplierArticle.supplier.isCompany = supplier.isCompany;
				supplierArticle.currency = position.getDocument().currency;
				supplierArticle.price = position.price;
				article.supplierArticles.add(supplierArticle);
			}
		}
		
		article.stockQty = new Article.ArticleStockQty();
		// The stock unit is the rendered text of the unit set above, which is piece.
		article.stockQty.unit = Rendering.toString(articleView.articleBase.articleUnit);

		return articleView;
	}

	@Override
	protected Form<ArticleView> createForm() {
		return new ArticleForm(articleType);
	}

	@Override
	public int getWidth() {
		return 1300;
	}

	@Override
	public void setFinishedListener(Consumer<ArticleView> finishedListener) {
		super.setFinishedListener(finishedListener);
		this.finishedListener = finishedListener;
	}

	@Override
	protected ArticleView save(ArticleView articleView) {
		return Backend.execute(new SaveArticleWithVariantsTransaction(articleView));
	}

	@Override
	protected void finished(ArticleView result) {
		// The superclass notifies the listener first; the wizard opens only for articles not
		// created from a position.
		super.finished(result);
		if (position == null) {
			new ArticleCreatorPostWizard(result).run();
		}
	}

	/**
	 * Non-static so finished can reach finishedListener of the enclosing creator.
	 */
	public class ArticleCreatorPostWizard extends Editor.NewObjectEditor<ArticleCreatorPostWizardEditModel> {
		private final ArticleView article;
		
		public ArticleCreatorPostWizard(ArticleView article) {
			this.article = article;
		}
		
		@Override
		protected Form<ArticleCreatorPostWizardEditModel> createForm() {
			Form<ArticleCreatorPostWizardEditModel> form = new Form<>(true);

			// Counts persons that are active and marked as supplier; with none, the purchase
			// choice is left out.
			long supplierCount = Backend.count(Person.class, Person.$.active().and(By.field(Person.$.isSupplier, true)));
			if (supplierCount > 0) {
				form.line(new RadioButtonsFormElement(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction));
			} else {
				form.line(new RadioButtonsFormElement(ArticleCreatorPostWizardEditModel.$.articleCreatorPostAction, ArticleCreatorPostWizardEditModel.ArticleCreatorPostAction.ALL_EXCEPT_PURCHASE));
			}
			return form;
		}

		@Override
		public int getWidth() {
			return 550;
		}

		@Override
		protected ArticleCreatorPostWizardEditModel save(ArticleCreatorPostWizardEditModel result) {
			// Nothing is stored; the choice only drives finished.
			return result;
		}

		@Override
		protected void finished(ArticleCreatorPostWizardEditModel result) {
			// Reloads the saved article by the id from the result, so the follow-up works on
			// stored data.
			Article article = Backend.read(Article.class, this.article.articleId);
			switch (result.articleCreatorPostAction) {
			case none:
				break;
			case article:
				// Starts a fresh creator of the same article type with the original listener,
				// which again ends in this wizard.
				new ArticleCreator(article.articleBase.type).run(finishedListener);
				break;
			case directSale:
				NewSaleMenu.NewSaleEditModel newDirectSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				// The sale starts with this article as its single position, with quantity one.
				newDirectSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new BusinessPosition.PositionArticle(article), BigDecimal.ONE));
				newDirectSaleEditModel.newSaleType = Sale.SaleType.direct;
				new DirectSaleCreator(newDirectSaleEditModel).run();
				break;
			case deliverySale:
				NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
				newSaleEditModel.positions = List.of(new NewSaleMenu.NewSalePosition(new BusinessPosition.PositionArticle(article), BigDecimal.ONE));
				newSaleEditModel.newSaleType = Sale.SaleType.delivery;
				new SaleCreator(newSaleEditModel).run();
				break;
			case purchase:
				new PurchaseEditor(article).run();
				break;
			}
		}
	}

	public static class ArticleCreatorPostWizardEditModel {
		public enum ArticleCreatorPostAction {
			none, article, directSale, deliverySale, purchase;

			/**
			 * Used when no supplier exists, so the radio buttons omit purchase.
			 */
			public static final ArticleCreatorPostAction[] ALL_EXCEPT_PURCHASE = new ArticleCreatorPostAction[] {
					none, article, directSale, deliverySale };
		}

		public static final ArticleCreatorPostWizardEditModel $ = Keys.of(ArticleCreatorPostWizardEditModel.class);

		/**
		 * Defaults to none, so confirming without a choice does nothing.
		 */
		public ArticleCreatorPostAction articleCreatorPostAction = ArticleCreatorPostAction.none;
	}

}

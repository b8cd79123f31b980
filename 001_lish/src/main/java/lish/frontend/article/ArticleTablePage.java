/*
 * Lists articles loaded by ArticleLoader for a filter that is edited in a form above the table.
 * Any filter change reloads the table, and the filter also decides which columns appear. load
 * keeps the loaded list so the number column can open ArticlePage with it. The table actions act
 * on one or several selected rows: activation, stock transactions, creating a sale or purchase,
 * and a JSON export to the out directory. Actions that report through the finished listener end in
 * finished, which refreshes the table.
 */
package lish.frontend.article;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.ArticleLoader;
import lish.backend.sync.FileUtil;
import lish.frontend.document.Calculation;
import lish.frontend.purchase.PurchaseEditor;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.sale.SaleCreator;
import lish.frontend.sync.FileTablePage;
import lish.frontend.util.MoneyRenderer;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.ArticleView;
import lish.model.article.SalesCategory;
import lish.model.common.Dbo;
import lish.model.document.BusinessPosition;
import lish.model.finance.Vat;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.StockTrxType;
import lish.tango.EntityJsonWriter;
import lish.tango.TangoRpcHttpHandler;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Code;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.FlatProperties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.util.FieldUtils;

public class ArticleTablePage extends TablePage<ArticleView> {
	
	/**
	 * The list from the latest load, passed to ArticlePage for navigation.
	 */
	private List<ArticleView> allObjects;
	/**
	 * One instance is shared by the overview form, load and getColumns.
	 */
	private final ArticleFilter filter = new ArticleFilter();

	public ArticleTablePage() {
		super();
	}

	@Override
	protected Frontend.FormContent getOverview() {
		Form<ArticleFilter> form = new Form<>(4);
		form.line(ArticleFilter.$.articleGroup, ArticleFilter.$.articleBrand, ArticleFilter.$.hideVariants, ArticleFilter.$.showInactive);
		form.setChangeListener(source -> {
		    // getColumns reads hideVariants and showInactive, so a refresh can change the visible
		    // columns.
		    refresh();
		});
		form.setObject(filter);
		return form.getContent();
	}	
	
	@Override
	protected Object[] getColumns() {
		List<Object> columns = new ArrayList<>();
		columns.add(createNumberColumn());
		columns.add(ArticleView.$.name);
		if (!filter.hideVariants) {
			columns.add(ArticleView.$.variant);
		}
		columns.addAll(List.of(ArticleView.$.type, ArticleView.$.articleGroup,
				new MinAvailableColumn<>(ArticleView.$.qty), new MinAvailableColumn<>(ArticleView.$.qtySum), new MinAvailableColumn<>(ArticleView.$.getUnit()), 
				new MinAvailableColumn<>(ArticleView.$.qtyReserved), new MinAvailableColumn<>(ArticleView.$.qtyPurchaseOpen),
				new MoneyRenderer<>(ArticleView.$.purchasePrice), new MoneyRenderer<>(ArticleView.$.price)));
		if (filter.showInactive) {
			columns.add(new Dbo.ActiveColumn<>(ArticleView.$.active));
		}
		return columns.toArray();
	}

	protected Column<ArticleView, String> createNumberColumn() {
		return new Column<ArticleView, String>(ArticleView.$.number) {
			@Override
			public String getRoute(ArticleView article, String value) {
				return "/article/" + article.articleId;
			}
			
			@Override
			public void run(ArticleView article) {
				// Opens the article with the full loaded list, not only the selection.
				Frontend.show(new ArticlePage(article, allObjects));
			}
		};
	}
	
	@Override
	protected List<ArticleView> load() {
		allObjects = Backend.execute(new ArticleLoader(filter));
		return allObjects;
	}

	@Override
    protected boolean allowMultiselect() {
        return true;
    }
	
	// Actions

	@Override
	public List<Action> getTableActions() {
		ObjectActionGroup<ArticleView> actions = new ObjectActionGroup<>(null);
		actions.add(new NewArticleMenu());
		actions.addSeparator();
		actions.add(new ArticleTableEditor());
		actions.addSeparator();
		// Intake works on several selected articles at once, while production uses the
		// single-article action; delivery and consumation share ConsumeArticleTableAction.
		actions.add(new ProduceArticlesTableAction(StockTrxType.intake));
		actions.add(new ConsumeArticleTableAction(StockTrxType.delivery));
		actions.add(new ProduceArticleTableAction(StockTrxType.production));
		actions.add(new ConsumeArticleTableAction(StockTrxType.consumation));
		actions.add(new ArticleSaleAction());
		actions.add(new ArticlePurchaseAction());

		actions.add(new ActivateTableAction());		
		actions.add(new DeactivateTableAction());
		actions.addSeparator();
		actions.add(new ExportArticlesAction());
		
		return actions.getItems();
	}
	
	@Override
	public void action(ArticleView articleView) {
		// Services open ServiceEditor and all other types open ArticleEditor; both refresh the
		// table when finished.
		if (articleView.type == ArticleBase.ArticleType.service) {
			new ServiceEditor(articleView).run(result -> refresh());
		} else {
			new ArticleEditor(articleView).run(result -> refresh());
		}
	}

    public void finished(Object result) {
		refresh();
	}

	// colors the quantity columns when the available quantity falls below the minimum
	private static class MinAvailableColumn<COLUMN> extends Column<ArticleView, COLUMN> {
        public MinAvailableColumn(COLUMN key) {
            super(key);
        }

        @Override
        public Rendering.ColorName getColor(ArticleView article, COLUMN value) {
        	// Example: qtySum 10, qtyReserved 4, minimalQty 8 gives 6 - 8 = -2; with
        	// qtyPurchaseOpen 3 the sum is 1, so yellow, and without open purchases red. A null
        	// qtySum keeps the default color.
        	if (article.qtySum != null) {
	        	BigDecimal qtyAvailable = article.qtyReserved == null ? article.qtySum : article.qtySum.subtract(article.qtyReserved);
	            BigDecimal qtyAvailableOverMinimum = article.minimalQty == null ? qtyAvailable : qtyAvailable.subtract(article.minimalQty);
	            if (qtyAvailableOverMinimum.signum() < 0) {
	            	if (article.qtyPurchaseOpen != null && qtyAvailableOverMinimum.add(article.qtyPurchaseOpen).signum() >= 0) {
	            		return Rendering.ColorName.YELLOW;
	            	} else {
		            	return Rendering.ColorName.RED;
	            	}
	            }
        	}
            return super.getColor(article, value);
        }
    }

	private class ArticleTableEditor extends AbstractObjectAction<ArticleView> {
		@Override
	    protected String getResourceName() {
	        // Reuses the label resource of ArticlePage.ArticleEditAction.
	        return ArticlePage.ArticleEditAction.class.getSimpleName();
	    }
	    
		@Override
		public void run() {
			action(getSelectedObject());
		}
	}
	
	public static class ActivateTableAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			for (ArticleView o : getSelectedObjects()) {
				// Already active articles are skipped; each one changed is read in full, updated
				// and saved.
				if (!o.isActive()) {
					Article article = Backend.read(Article.class, o.articleId);
					article.active = true;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}
		
		@Override
	    protected boolean accept(List<ArticleView> selectedObjects) {
	        // Enabled as soon as any selected article is inactive.
	        return selectedObjects.stream().anyMatch(o -> !o.isActive());
	    }
	}

	public static class DeactivateTableAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			for (ArticleView o : getSelectedObjects()) {
				if (o.isActive()) {
					Article article = Backend.read(Article.class, o.articleId);
					article.active = false;
					Backend.save(article);
				}
			}
			getFinishedListener().accept(null);
		}
		
		@Override
	    protected boolean accept(List<ArticleView> selectedObjects) {
	        return selectedObjects.stream().anyMatch(o -> o.isActive());
	    }
	}

	public static class ProduceArticlesTableAction extends AbstractObjectsAction<ArticleView> {
	    private final StockTrxType stockTrxType;
	    
	    public ProduceArticlesTableAction(StockTrxType stockTrxType) {
	        this.stockTrxType = stockTrxType;
        }

        @Override
	    protected boolean accept(List<ArticleView> articles) {
	        // Enabled only for a non-empty selection in which every article is stockable.
	        return !articles.isEmpty() && articles.stream().noneMatch(a -> !a.isStockable());
	    }	

	    @Override
	    protected String getResourceName() {
	    	return "StockTrxType." + stockTrxType;
	    }

		@Override
		public void run() {
	        new ProductionsEditor(getSelectedObjects(), stockTrxType).run(result -> getFinishedListener().accept(null));		
		}
	};
	
	public static class ProduceArticleTableAction extends AbstractObjectAction<ArticleView> {
	    private final StockTrxType stockTrxType;
	    
        public ProduceArticleTableAction(StockTrxType stockTrxType) {
            this.stockTrxType = stockTrxType;
        }

	    @Override
	    protected boolean accept(ArticleView article) {
	        // Enabled only when a stockable article is selected.
	        return article != null && article.isStockable();
	    }

	    @Override
	    protected String getResourceName() {
	    	return "StockTrxType." + stockTrxType;
	    }

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
	        new ProductionEditor(article, stockTrxType).run(result -> getFinishedListener().accept(null));		
		}
	};
	
	public static class ConsumeArticleTableAction extends AbstractObjectAction<ArticleView> {
	    private final StockTrxType stockTrxType;
	    
        public ConsumeArticleTableAction(StockTrxType stockTrxType) {
            this.stockTrxType = stockTrxType;
        }

	    @Override
	    protected String getResourceName() {
	    	return "StockTrxType." + stockTrxType;
	    }

		@Override
		public void run() {
			Article article = Backend.read(Article.class, getSelectedObject().articleId);
			new ConsumationEditor(ViewUtils.view(article, new BusinessPosition.PositionArticle()), stockTrxType).run(result -> getFinishedListener().accept(null));
		}
		
        @Override
	    public boolean accept(ArticleView article) {
	        // Consuming requires a stockable article with a positive quantity.
	        return article != null && article.isStockable() && article.qty != null && article.qty.signum() > 0;
	    }
	};
	
	public static class ArticleSaleAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
            NewSaleMenu.NewSaleEditModel newSaleEditModel = new NewSaleMenu.NewSaleEditModel();
            newSaleEditModel.positions = new ArrayList<>();
            for (ArticleView a : getSelectedObjects()) {
            	// Inactive articles are skipped; each active one becomes a position with quantity
            	// 1.
            	if (a.isActive()) {
		            BusinessPosition.PositionArticle article = Backend.read(BusinessPosition.PositionArticle.class, a.articleId);
		            newSaleEditModel.positions.add(new NewSaleMenu.NewSalePosition(article, BigDecimal.ONE));
            	}
            }
        	SaleCreator editor = new SaleCreator(newSaleEditModel);
        	editor.run(createdSale -> Frontend.show(createdSale.createPage(null)));
		}
		
		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(ArticleView::isActive);
		}
	};
	
	public static class ArticlePurchaseAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			Purchase purchase = new Purchase();
			purchase.init();
			for (ArticleView a : getSelectedObjects()) {
				if (a.isActive()) {
					PurchasePosition position = new PurchasePosition();
					position.purchase = purchase;
					// Positions are numbered 1, 2, ... in the order they are added.
					position.pos = purchase.positions.size() + 1;
					Article article = Backend.read(Article.class, a.articleId);
					
					// A null qtyReserved, qty or qtyPurchaseOpen counts as zero.
					BigDecimal qty = Calculation.subtract(Objects.requireNonNullElse(a.qtyReserved, BigDecimal.ZERO), Objects.requireNonNullElse(a.qty, BigDecimal.ZERO));
					qty = Calculation.subtract(qty, Objects.requireNonNullElse(a.qtyPurchaseOpen, BigDecimal.ZERO));
					// Raises the result to at least minimalQty, e.g. -2 with a minimum of 5 gives
					// 5.
					qty = qty.max(Objects.requireNonNullElse(a.minimalQty, BigDecimal.ZERO));
					// A zero quantity is passed as null.
					position.setArticle(article, qty.signum() != 0 ? qty : null);
					purchase.positions.add(position);
				}
            }
			PurchaseEditor editor = new PurchaseEditor();
			// Loads the prepared purchase into the editor before it opens.
			editor.selectionChanged(purchase);
			editor.run(createdPurchase -> Frontend.show(createdPurchase.createPage(null)));
		}
		
		@Override
		protected boolean accept(List<ArticleView> selectedObjects) {
			return selectedObjects.stream().anyMatch(ArticleView::isActive);
		}
	};

	public static class ArticleFilter {
		/**
		 * Property keys used by the overview form's line call.
		 */
		public static final ArticleFilter $ = Keys.of(ArticleFilter.class);
		
		public ArticleBrand articleBrand;
		public ArticleGroup articleGroup;
		public Boolean hideVariants = false;
		public Boolean showInactive = false;
	}
	
	
	public static class ExportArticlesAction extends AbstractObjectsAction<ArticleView> {
		@Override
		public void run() {
			// Several variants can share a base, so each base id is exported once.
			List<Integer> articleBaseIds = getSelectedObjects().stream().map(a -> a.articleBaseId).distinct().toList();
			List<Integer> articleIds = getSelectedObjects().stream().map(a -> a.articleId).distinct().toList();

			ArticlesDto export = new ArticlesDto();
			// Fills each list property according to its element class: ArticleBase and Article by
			// the selected ids, Code classes with all rows, and any other class with an empty
			// list.
			for (Property property : FlatProperties.getListProperties(ArticlesDto.class)) {
				Class<?> clazz = property.getGenericClass();
				List list = new ArrayList<>();
				if (clazz == ArticleBase.class) {
					articleBaseIds.stream().map(id -> Backend.execute(new TangoRpcHttpHandler.ReadShallowTransaction(clazz, id))).forEach(list::add);
				} else if (clazz == Article.class) {
					articleIds.stream().map(id -> Backend.execute(new TangoRpcHttpHandler.ReadShallowTransaction(clazz, id))).forEach(list::add);
				} else if (Code.class.isAssignableFrom(clazz)) {
					list = Backend.getInstance().find(clazz, By.ALL);
				}
				// Clears technical fields on every exported item before it is stored in the DTO.
				FieldUtils.traverse(list, FieldUtils.CLEAR_TECHNICAL_FIELDS);
				property.setValue(export, list);
			}
			
			String time = LocalDateTime.now().format(FileUtil.FILE_NAME_TIME);
			// A timestamp in the file name keeps separate exports apart.
			File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(), "articles_" + time + ".json");
			String content = EntityJsonWriter.write(export, true);
			try {
				// Written as UTF-8; on success the file list is shown, and on an IOException an
				// error message is shown with the exception text.
				Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
				Frontend.show(new FileTablePage());
			} catch (IOException e) {
				Frontend.showError("Export fehlgeschlagen: " + e.getMessage());
				e.printStackTrace();
			}
		}

		public static class ArticlesDto {
			/**
			 * Lists default to empty so the DTO is complete even when a property is not filled.
			 */
			public List<ArticleBrand> articleBrandList = Collections.emptyList();
	 	    public List<ArticleGroup> articleGroupList = Collections.emptyList();
			public List<SalesCategory> salesCategoryList = Collections.emptyList();
			public List<Vat> vatList = Collections.emptyList();
			
			public List<ArticleBase> articleBaseList = Collections.emptyList();
			public List<Article> articleList = Collections.emptyList();

		}
	}
	
}

/*
 * Builds the editable form for each row of a business document's position table. `create` picks a
 * layout from the row's position type. Article rows get an `ArticleRow` of elements and a chain of
 * form dependencies, so that choosing an article fills in number, text, price, quantity, stock
 * availability, VAT and revenue account, and recomputes the display price and value. The key
 * object `$` supplies the property keys for every element and dependency. The action menus built
 * here change the document's positions or a single position and then run `positionsChangeListener`
 * to report the change. The nested classes are the custom row elements: price inputs with action
 * menus, stock availability text and a stock/charge selector whose widget depends on how many
 * stocks and charges are offered.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lish.backend.article.MaxVariantLengthLoader;
import lish.frontend.stock.ProcessDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionArticle;
import lish.model.document.BusinessPosition.PositionType;
import lish.model.document.BusinessPosition.ReductionType;
import lish.model.document.Document;
import lish.model.finance.Account;
import lish.model.finance.VatMethod;
import lish.model.finance.VatType;
import lish.model.finance.VatValue;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.InvoicePosition;
import lish.model.sale.Offer;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.FormContent;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.Frontend.InputComponentListener;
import org.minimalj.frontend.Frontend.SwitchComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.Enable;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Rendering;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Implements `TableFormElement.TableRowFormFactory`. `$` is used only as a source of property keys
 * (for example `$.article` or `$.qty`), never as row data; the row's own data arrives as
 * `rowPosition` in `create`.
 */
public class PositionFormFactory<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>> implements TableFormElement.TableRowFormFactory<P> {
	protected final P $;
	/**
	 * When null, `createPosFormElement` shows only the position text and builds no action menu;
	 * the actions that are created call `run()` on it after they change something.
	 */
	protected final Runnable positionsChangeListener;
	/**
	 * When true, `addAdditionalLines` adds a serial-number line and casts the row to
	 * `SalePosition`, so every article row must then be a sale position.
	 */
	private final boolean isDirect;
	/**
	 * Width given to the variation element in article rows; 0 leaves the variation column out
	 * entirely.
	 */
	private final int variantColumns;
	private final List<Action> actions;
	
	public PositionFormFactory(Runnable positionsChangeListener, P position, boolean isDirect) {
		this(positionsChangeListener, position, isDirect, List.of());
	}
	
	public PositionFormFactory(Runnable positionsChangeListener, P position, boolean isDirect, List<Action> actions) {
		this.positionsChangeListener = positionsChangeListener;
		this.$ = position;
		this.isDirect = isDirect;

		// One backend call per factory instance. A longest variant of 0 gives no variant column, 1
		// to 9 gives 2 columns, 10 or more gives 4; for example, a longest variant of 7 gives 2.
		Integer maxVariantLength = Backend.execute(new MaxVariantLengthLoader());
		if (maxVariantLength == 0) {
			variantColumns = 0;
		} else if (maxVariantLength < 10) {
			variantColumns = 2;
		} else {
			variantColumns = 4;
		}
		
		this.actions = actions;
	}

	@Override
	public Form<P> create(P rowPosition, int row, boolean editable) {
		if (!editable) {
			throw new IllegalArgumentException("Für nicht editierbare Form sollte " + ReadOnlyPositionFormFactory.class.getSimpleName() + " verwendet werden");
		}
		if (rowPosition.type == PositionType.articlePart) {
			return null;
		}

		// The form is created before the elements because `createQtyFormElement` registers its own
		// dependencies on it.
		Form<P> form = createForm(editable);
		DOCUMENT document = rowPosition.getDocument();
		Object posFormElement = createPosFormElement(rowPosition, document);
		if (rowPosition.type == PositionType.article) {
			// Captions are shown only when this row does not follow a compatible row; see
			// `ignoreCaption`.
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));

			Object articleFormElement = createArticleFormElement(rowPosition);
			Object accountFormElement = createAccountFormElement(rowPosition);
			Object textFormElement = createTextFormElement();
			Object qtyFormElement = createQtyFormElement(form, rowPosition);
			Object qtyReturnFormElement = createQtyReturnFormElement(form, rowPosition);
			Object vatFormElement = createVatFormElement(document, rowPosition);
			Object displayPrice = createDisplayPriceFormElement(row, rowPosition);
			Object displayValue = LisheaneForm.moneyRight($.getDisplayValue());
			// The row starts with the position and article cells; the text element is held back
			// and later fills every column the other elements leave free.
			ArticleRow formElements = new ArticleRow(posFormElement, articleFormElement, textFormElement, form.columns);
			// The variation element gets `variantColumns` cells, which is why `variantColumns` was
			// derived from the longest variant.
			if (variantColumns > 0) {
				Object variationFormElement = createVariationFormElement(rowPosition);
				formElements.add(variationFormElement, variantColumns);
				form.addDependency($.getSelectionVariation(), $.article);
			}
			if (document.accountByPosition) {
				formElements.add(accountFormElement, 2);
			}
			// Documents that need a stock selection get the 4-cell stock/charge selector; offers
			// and sales without it show the available quantity instead, and other documents get
			// neither.
			if (document.isStockQtyRequired()) {
				formElements.add(createStockQtySelectionFormElement(), 4);
			} else if (document instanceof Offer || document instanceof Sale) {
				formElements.add(createAvailableQtyElement(form, rowPosition), 2);
			}
			formElements.add(qtyFormElement, 2);
			formElements.add(qtyReturnFormElement, 2);
			// A one-cell spacer before VAT, price and value keeps these three aligned at the right
			// end of the row.
			formElements.add("", 1);
			formElements.add(vatFormElement, displayPrice, displayValue);
			form.line(formElements.toArray());

			// Clearing the article clears the number, but the text falls back to what the position
			// already holds, so typed text survives.
			form.addDependency($.article, (article, position) -> article != null ? article.number : null, $.number);
			form.addDependency($.article, (article, position) -> article != null ? article.name : position.text, $.text);
			// The price from the article comes before the quantity from it: a quantity preset below
			// sets the price again through the dependency from qty, with the quantity preset.
			form.addDependency($.article, (article, position) -> article != null ? article.getPrice(position.qty, document) : position.price,
					$.price);
			// In a service sale, a non-service or missing article forces quantity zero. Otherwise
			// an empty quantity takes the article's minimum quantity: with an empty qty and a
			// minimum of 5 the result is 5, while an existing qty of 3 stays 3.
			form.addDependency($.article, (article, position) -> {
				if (document instanceof Sale) {
					if (((Sale) document).saleType == Sale.SaleType.service) {
						if (article == null || article.articleBase.type != ArticleBase.ArticleType.service) {
							return BigDecimal.ZERO;
						}
					}
				}
				if (EmptyObjects.isEmpty(position.qty) && article != null && article.articleBase.getMinQty() != null) {
					return article.articleBase.getMinQty();
				} else {
					return position.qty;
				}
			}, $.qty);
			// Availability is loaded from the backend only for articles whose base `isArticle()`;
			// for anything else it becomes null.
			form.addDependency($.article, (article, position) -> {
				return (article != null && article.articleBase.isArticle()) ? Backend.execute(new DocumentEditor.StockAvailableTransaction(article, document)) : null;
			}, $.availableQty);
			// Price follows quantity, so quantity-dependent article prices are recomputed whenever
			// qty changes; without an article the typed price is kept.
			form.addDependency($.qty, (qty, position) -> (position.article != null) ? position.article.getPrice(qty, document) : position.price, $.price);
			// VAT counts as included unless the article's VAT type is `excluded`; without an
			// article the previous flag stays.
			form.addDependency($.article, (article, position) -> article != null ? article.articleBase.vatType != VatType.excluded : position.vatIncluded,
					$.vatIncluded);
			// The VAT percent is only derived when the document has VAT; without an article the
			// document's default percent is used.
			if (VatMethod.hasVat(document)) {
				form.addDependency($.article, (article, position) -> article != null ? document.getVatPercent(article.articleBase.vat) : document.getDefaultVatPercent(),
						$.vatPercent);
			}
			form.addDependency($.getSelectionVariation(), $.article);

			// A new article replaces any earlier stock choice with a fresh selection that has no
			// stock or charge preselected.
			if (document.isStockQtyRequired()) {
				form.addDependency($.article, (article, position) -> {
					return (article != null && article.articleBase.isArticle()) ? StockQtySelection.of(article, null, null) : null;
				}, $.stockQtySelection);
			}
			// Only invoice and sale positions take the revenue account from the article.
			// `InvoicePosition` is tested first, so its key is used whenever a row matches that
			// type.
			if ($ instanceof InvoicePosition) {
				form.addDependency($.article, (article, position) -> article != null ? article.articleBase.accountRevenue : null, InvoicePosition.$.account);
			} else if ($ instanceof SalePosition) {
				form.addDependency($.article, (article, position) -> article != null ? article.articleBase.accountRevenue : null, SalePosition.$.account);
			}

			
			// Dependencies from set price
			form.addDependency($.price, $.getDisplayPrice());
			// Chained as price → display price → display value, with qty feeding display value
			// too, so a change to either price or quantity updates the row total.
			form.addDependency($.getDisplayPrice(), $.getDisplayValue());
			form.addDependency($.qty, $.getDisplayValue());
			
			// Runs after `form.line`, so the reduction and serial-number lines appear below the
			// article line.
			addAdditionalLines(form, rowPosition);
		} else if (rowPosition.type == PositionType.articleReturned) {
			// Returned-article rows are read-only: "Retour" stands in the text slot, followed by
			// the quantity with unit and the display value.
			form.setIgnoreCaption(true);
			ArticleRow formElements = new ArticleRow("", "", "Retour", form.columns);
			formElements.add($.getQtyUnit(), 2);
			formElements.add("", 1);
			formElements.add("", "", new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getDisplayValue()));
			form.line(formElements.toArray());
		} else {
			fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
		}
		return form;
	}
	
	/**
	 * Builds the row's action menu. Delete needs more than one position and a deletable row; move
	 * needs more than one position; group is offered only to rows not already grouped; add is
	 * always there. A one-position document therefore offers only group (if the row is not
	 * grouped) and add.
	 */
	protected Object createPosFormElement(P rowPosition, DOCUMENT document) {
		if (positionsChangeListener != null) {
			ActionGroup actionGroup = new ActionGroup("");
			if (document.positions.size() > 1 && isRowDeletable(rowPosition)) {
				actionGroup.add(new DeletePositionAction(rowPosition));
			}
			if (document.positions.size() > 1) {
				actionGroup.add(new MovePositionEditor(positionsChangeListener, document, rowPosition));
			}
			if (!rowPosition.group()) {
				actionGroup.add(new GroupPositionEditor(positionsChangeListener, document, rowPosition));
			}
			actionGroup.add(new AddPositionEditor(positionsChangeListener, document, rowPosition));
			return new PositionFormElement($.getPosition(), true, actionGroup);
		} else {
			return new StringFormElement($.getPositionText(), 1);
		}
	}

	public Form<P> createForm(boolean editable) {
		// Every row form is a `LisheaneForm` built with the same fixed layout arguments.
		return new LisheaneForm<>(editable, 24, 20);
	}
	
	/**
	 * A sale or purchase row stays deletable only while every linked delivery or intake is still
	 * open. A null or empty link list counts as deletable, as do all other position types.
	 */
	protected boolean isRowDeletable(P position) {
		if (position instanceof SalePosition) {
			SalePosition salePosition = (SalePosition) position;
			if (salePosition.deliveryPositions != null) {
				return !salePosition.deliveryPositions.stream()
					.map(dp -> dp.getDocument())
					.anyMatch(d -> d.status != Delivery.DeliveryStatus.open);
			}
		} else if (position instanceof PurchasePosition) {
			PurchasePosition purchasePosition = (PurchasePosition) position;
			if (purchasePosition.intakePositions != null) {
				return !purchasePosition.intakePositions.stream()
					.map(ip -> ip.getDocument())
					.anyMatch(i -> i.status != Intake.IntakeStatus.open);
			}
		}
		return true;
	}
	
	/**
	 * Text and group rows both use half the form's columns. With 24 columns, a text row is
	 * 1+1+6+(12−8)=12 cells and a group row is 1+1+6+(12−9)+1=12.
	 */
	protected void fillNonArticleRow(Form<P> form, Object posFormElement, P rowPosition, int row, boolean modifiable) {
		Object value = "";
		
		FormElementList elements = new FormElementList();
		elements.add(posFormElement, 1).add("", 1);
		if (rowPosition.type == PositionType.text) {
			// Only text rows can hide their caption; group rows always keep theirs.
			form.setIgnoreCaption(ignoreCaption(rowPosition, row));
			FormElement<? extends Object> text = modifiable ? new StringFormElement($.text, 1) : new TextFormElement($.text);
			elements.add(text, 6);
			elements.add("", form.columns / 2 - 8);
		} else if (rowPosition.type == PositionType.group) {
			FormElement<? extends Object> text = modifiable ? new StringFormElement($.getGroupText(), 1) : new TextFormElement($.getGroupText());
			// While editing, a group shows no value; only a read-only group shows its summed
			// display value.
			value = modifiable ? "" : $.getDisplayValue();
			elements.add(text, 6);
			elements.add("", form.columns / 2 - 9);
			elements.add(value, 1);
		}
		form.line(elements.toArray());
	}
	
	protected Object createArticleFormElement(P rowPosition) {
		// The article can be chosen only on a position that has not been stored yet (null id);
		// stored positions show the article number as read-only text.
		boolean articleEditable = rowPosition.id == null;
		boolean notEmpty = rowPosition.articleNotEmpty();
		return articleEditable ? Form.notEmpty(new PositionArticleFormElement($.article), notEmpty) : new TextFormElement($.article.number);
	}
	
	/**
	 * Sale-side positions choose from revenue accounts and purchase-side positions from expense
	 * accounts; other position types get null and so no account element.
	 */
	protected Object createAccountFormElement(P rowPosition) {
		List<Account> accounts;
		if ($ instanceof InvoicePosition || $ instanceof SalePosition) {
			accounts =  Account.get().revenue();
		} else if ($ instanceof BillPosition || $ instanceof PurchasePosition) {
			accounts = Account.get().expense();
		} else {
			return null;
		}
		
		return new ComboBoxFormElement(rowPosition.getKeys().getAccount(), accounts, ComboBoxFormElement.NO_NULL_STRING);
	}
	
	protected FormElement<?> createTextFormElement() {
		StringFormElement textFormElement = new StringFormElement($.text, 2);
		// The small textarea CSS class is set directly on the component, so it holds for this
		// element alone.
		LisheaneFrontend.setCssClass(textFormElement.getComponent(), "smallTextarea");
		return textFormElement;
	}

	protected Object createVariationFormElement(P rowPosition) {
		// As with the article, the variation can be chosen only before the position is stored;
		// afterwards the article's variant is shown read-only.
		boolean articleEditable = rowPosition.id == null;
		return articleEditable ? $.getSelectionVariation() : Form.readonly($.article.variant);
	}
	
	protected BigDecimalFormElement createQtyFormElement(BigDecimal key) {
		return new BigDecimalFormElement(key, false);
	}
	
	protected TextFormElement createTextFormElement(String key) {
		return new TextFormElement(key, 1);
	}
	
	/**
	 * Chooses the quantity element. A service sale uses `ServiceSaleQtyFormElement`. A row split
	 * over several delivery or intake positions gets a computed sum, except when one of the
	 * deliveries is a bundle. Every other row gets a plain decimal input.
	 */
	protected Object createQtyFormElement(Form<P> form, P rowPosition) {
		Object qty;
		if (rowPosition.getDocument() instanceof Sale && ((Sale) rowPosition.getDocument()).saleType == Sale.SaleType.service) {
			qty = new ServiceSaleQtyFormElement($.qty, rowPosition.article);
			// This dependency exists only for its side effect of passing the new article to the
			// quantity element; it returns `lastUpdate` unchanged.
			form.addDependency($.article,
					(article, position) -> {
						((ServiceSaleQtyFormElement) qty).setArticle(article);
						return position.lastUpdate;
					},
					$.lastUpdate);
		} else if (rowPosition instanceof SalePosition && ((SalePosition) rowPosition).deliveryPositions != null && ((SalePosition) rowPosition).deliveryPositions.size() > 1) {
			SalePosition salePosition = (SalePosition) rowPosition;
			if (! salePosition.deliveryPositions.stream().anyMatch(dp -> dp.isBundle)) {
				qty = new QtyFormElement<>(SalePosition.$.deliveryPositions);
				// The row quantity is the sum of its delivery quantities; for example, deliveries
				// of 2 and 3 give qty 5. An empty list would give zero.
				form.addDependency(SalePosition.$.deliveryPositions, (deliveryPositions, position) -> deliveryPositions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add), SalePosition.$.qty);
			} else {
				qty = new BigDecimalFormElement($.qty, false);
			}
		} else if (rowPosition instanceof PurchasePosition && ((PurchasePosition) rowPosition).intakePositions != null && ((PurchasePosition) rowPosition).intakePositions.size() > 1) {
			qty = new QtyFormElement<>(PurchasePosition.$.intakePositions);
			form.addDependency(PurchasePosition.$.intakePositions, (intakePositions, position) -> intakePositions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add), PurchasePosition.$.qty);
		} else {
			qty = new BigDecimalFormElement($.qty, true);
			// Passing null as the CSS class replaces the decimal input's default class.
			LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
		}
		return qty;
	}
	
	/**
	 * Hook for a return-quantity element; this class adds none and returns null.
	 */
	protected Object createQtyReturnFormElement(Form<P> form, P rowPosition) {
		return null;
	}

	protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
		return new StockQtySelectionFormElement($.stockQtySelection);
	}
	
	protected Object createAvailableQtyElement(Form<P> form, P position) {
		// The available quantity is shown only when stocks exist and the document does not already
		// ask for an explicit stock selection.
		if (Stock.stocksAvailable() && !position.getDocument().isStockQtyRequired()) {
			return new StockAvailableFormElement($.availableQty, position);
		} else {
			return null;
		}
	}

	
	protected Object createVatFormElement(DOCUMENT document, P rowPosition) {
		// Side effect: the row is told whether its VAT text should be visible, based on whether
		// the document uses more than one VAT rate.
		rowPosition.vatPercentTextVisible = document.hasMoreThanOneVat;
		Object vatElement = "";
		// A per-row VAT percent is shown only when the document has no single VAT percent and uses
		// several rates; otherwise the empty string still fills the cell.
		if (document.vatPercent == null && document.hasMoreThanOneVat) {
			vatElement = new TextFormElement($.getVatPercentText());
			LisheaneFrontend.setCssClass(((TextFormElement) vatElement).getComponent(), "textAlignRight");
		}
		return vatElement;
	}
	
	/**
	 * Purchase positions get no actions and therefore a plain money input. Others are offered the
	 * three price modifications while no reduction is set, plus a VAT change when the document has
	 * VAT. A sale row that already has a reduction, in a document without VAT, ends up with an
	 * empty menu and so also gets the plain input.
	 */
	protected Object createDisplayPriceFormElement(int row, P position) {
		ActionGroup actionGroup = new ActionGroup("");
		if (! (position instanceof PurchasePosition)) {
			boolean hasModification = position.reductionType != null;
			if (!hasModification) {
				actionGroup.add(new AddArticleModificationAction(position, row, ReductionType.newPrice));
				actionGroup.add(new AddArticleModificationAction(position, row, ReductionType.reductionPercent));
				actionGroup.add(new AddArticleModificationAction(position, row, ReductionType.reductionAmount));
			}
			if (VatMethod.hasVat(position.getDocument())) {
				actionGroup.add(new ChangeVatAction(position));
			}
		}
		return !actionGroup.getItems().isEmpty() ? new ArticlePriceFormElement($.getDisplayPrice(), actionGroup) : new MoneyFormElement($.getDisplayPrice(), true);
	}
	
	/**
	 * Row builder whose text element is inserted at `indexText`, right after the position and
	 * article cells, until the list reaches `columns` entries. The text therefore widens to take
	 * whatever the other elements leave over.
	 */
	public static class ArticleRow extends FormElementList {
		private static final long serialVersionUID = 1L;
		private final int indexText;
		private final Object text;
		private final int columns;
		
		public ArticleRow(Object pos, Object article, Object text, int columns) {
			add(pos, 2);
			add(article, 2);
			indexText = size();
			this.text = text;
			this.columns = columns;
		}
		
		/**
		 * VAT takes the default single cell; price and value take two cells each.
		 */
		public void add(Object vat, Object price, Object value) {
			add(vat);
			add(price, 2);
			add(value, 2);
		}
		
		public void fillUp() {
			while (size() < columns) {
				add(indexText, text);
			}
		}
		
		@Override
		public Object[] toArray() {
			fillUp();
			return super.toArray();
		}		
		
		public void addVariation(Document<?, ?> document) {
			add(document.getPositionKeys().getArticle().variant, 3);
		}		
	}
	
	/**
	 * Walks back from `row` past any `articlePart` rows to the previous real row. It hides the
	 * caption when both rows share a pos or neither is grouped, and their types match the rules
	 * below. For example, row 3 (article) after row 2 (articlePart) and row 1 (article) is
	 * compared with row 1 and returns true. Row 0 always keeps its caption.
	 */
	public static boolean ignoreCaption(BusinessPosition<?, ?> position, int row) {
		if (row > 0) {
			BusinessPosition<?, ?> previousPosition;
			do {
				BusinessDocument<?, ?> document = position.getDocument();
				row--;
				previousPosition = document.positions.get(row);
			} while (previousPosition.type == PositionType.articlePart);

			if (previousPosition.pos.equals(position.pos) || (!previousPosition.group() && !position.group())) {
				if (position.type == PositionType.article) {
					return previousPosition.type == PositionType.article || previousPosition.type == PositionType.text || previousPosition.type == PositionType.articleReturned;
				} else if (position.type == PositionType.text) {
					return previousPosition.type == PositionType.article || previousPosition.type == PositionType.text;
				}
			}
		}
		return false;
	}

	protected void addAdditionalLines(Form<P> form, P rowPosition) {
		// The reduction line edits the percent key for percentage reductions and the raw reduction
		// amount otherwise. `reductionText` is given twice so it spans two cells, followed by the
		// price element and the reduction value.
		if (rowPosition.reductionType != null) {
			BigDecimal modificationKey = rowPosition.reductionType == ReductionType.reductionPercent ? $.getReductionPercent() : $.reduction;
			FormElement<?> modificationPriceFormElement = createModificationPriceFormElement(modificationKey, rowPosition);
			form.setIgnoreCaption(true);
			form.line("", "", "", "", "", "", "", "", $.reductionText, $.reductionText, modificationPriceFormElement, LisheaneForm.moneyRight($.getReductionValue()));
		}
		if (isDirect) {
			addSerialNumberFormElement(form, (SalePosition) rowPosition);
		}
	}

	/**
	 * Shows the caption again for the serial-number line. The list is first sized from the current
	 * qty so the first display matches it, and the dependency then keeps it in step as qty
	 * changes.
	 */
	protected void addSerialNumberFormElement(Form<P> form, SalePosition position) {
		form.setIgnoreCaption(false);
		ProcessDeliveryEditor.SerialNumbersFormElement serialNumbersFormElement = new ProcessDeliveryEditor.SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
		form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
		position.serialNumbers = position.updateSerialNumberList(position.qty);
		form.addDependency($.qty, (qty, p) -> p.updateSerialNumberList(qty), $.serialNumbers);
	}

	/**
	 * Attached to the reduction price so the modification can be removed again from its own menu.
	 */
	private FormElement<?> createModificationPriceFormElement(BigDecimal key, P position) {
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new RemoveArticleModificationAction(position));
		return new PriceFormElement(key, actionGroup);
	}
		
	/**
	 * Article chooser whose CSS class is set once, on the first `getComponent` call. It renders a
	 * chosen article by its number.
	 */
	public static class PositionArticleFormElement extends ArticleFormElement<PositionArticle> {
		private boolean initialized = false;
			
		public PositionArticleFormElement(PositionArticle key) {
			super(key);
		}
			
		@Override
		public Frontend.IComponent getComponent() {
			Frontend.IComponent component = super.getComponent();
			if (!initialized) {
				setCssClass(component);
				initialized = true;
			}
			return component;
		}
			
		protected void setCssClass(Frontend.IComponent component) {
			LisheaneFrontend.setCssClass(component, "Article");
		}
			
		/**
		 * Placeholder text is taken from the resources, not hard-coded.
		 */
		protected String getPlaceholer() {
			return Resources.getString("ArticleRef.article.placeHolder");
		}

		@Override
		protected String render(PositionArticle object) {
			return object != null ? object.number : null;
		}
		
		
	}

	/**
	 * Money input wrapped in a lookup that offers the action group. While enabled, the switch
	 * shows the lookup; while disabled, it shows the bare input, so the actions are out of reach.
	 */
	private static class ArticlePriceFormElement extends MoneyFormElement {
		private final Frontend.Input<String> lookup;
		private final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
		
		@SuppressWarnings("unchecked")
		public ArticlePriceFormElement(BigDecimal price, ActionGroup actionGroup) {
			super(price, true);
			lookup = Frontend.getInstance().createLookup((Frontend.Input<String>) super.getComponent(), actionGroup);
			LisheaneFrontend.setCssClass(lookup, "lookupRight");
			switchComponent.show(lookup);
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return switchComponent;
		}
		
		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (enabled) {
				switchComponent.show(lookup);
			} else {
				switchComponent.show(super.getComponent());
			}
		}
		
	}
	
	/**
	 * Each action keeps the document's positions list as it was when the action was created,
	 * together with the row it acts on.
	 */
	private abstract class PositionFormFactoryAction extends Action {
		protected final List<P> positions;
		protected final P position;
		
		public PositionFormFactoryAction(P position) {
			this.positions = position.getDocument().positions;
			this.position = position;
		}
		
	}
	
	protected class DeletePositionAction extends PositionFormFactoryAction {
		
		public DeletePositionAction(P position) {
			super(position);
		}

		@Override
		public void run() {
			// After the position is removed, each linked delivery position is also removed from
			// its delivery's list so no delivery keeps pointing at the deleted sale position.
			BusinessPosition.deletePosition(positions, position);
			
			// We have to delete the relation list from the delivery position to the sale position
			if (position instanceof SalePosition) {
				SalePosition salePosition = (SalePosition) position;
				if (salePosition.deliveryPositions != null) {
					for (DeliveryPosition deliveryPosition : salePosition.deliveryPositions) {
						deliveryPosition.delivery.positions.remove(deliveryPosition);
					}
				}
			}
			
			PositionFormFactory.this.positionsChangeListener.run();
		}
	}
	
	private class AddArticleModificationAction extends PositionFormFactoryAction {
		private final BusinessPosition.ReductionType type;
		
		public AddArticleModificationAction(P position, int row, BusinessPosition.ReductionType type) {
			super(position);
			this.type = Objects.requireNonNull(type);
		}
		
		/**
		 * Maps each reduction type to its own action resource; any other value fails with
		 * `IllegalArgumentException`.
		 */
		protected String getResourceName() {
			String s;
			switch (type) {
			case newPrice:
				s = "AddArticlePriceAction";
				break;
			case reductionPercent:
				s = "AddArticleReductionPercentAction";
				break;
			case reductionAmount:
				s = "AddArticleReductionAmountAction";
				break;
			default:
				throw new IllegalArgumentException("Unexpected value: " + type);
			}
			return s;
		}

		@Override
		public void run() {
			// Sets the type and its display text and reports the change. The reduction line itself
			// comes from `addAdditionalLines` only when the row form is created again.
			position.reductionType = type;
			position.reductionText = EnumUtils.getText(position.reductionType);
			
			PositionFormFactory.this.positionsChangeListener.run();
		}
	}
	
	private class RemoveArticleModificationAction extends PositionFormFactoryAction {

		public RemoveArticleModificationAction(P position) {
			super(position);
		}

		@Override
		public void run() {
			// All three fields are cleared together so no leftover amount or text stays behind
			// without a type.
			position.reductionType = null;
			position.reductionText = null;
			position.reduction = null;
			PositionFormFactory.this.positionsChangeListener.run();
		}
	}
	
	/**
	 * Edits a clone of the position and copies only `vatPercent` back on save, so cancelling
	 * leaves the real position untouched.
	 */
	protected class ChangeVatAction extends Editor.SimpleEditor<P> {
		private final P position;

		public ChangeVatAction(P position) {
			this.position = position;
		}

		@Override
		protected P createObject() {
			return CloneHelper.clone(position);
		}

		protected Form<P> createForm() {
			LisheaneForm<P> form = new LisheaneForm<>();
			form.line(PositionFormFactory.this.$.vatPercent);
			return form;
		}

		@Override
		protected void validate(P position, List<ValidationMessage> validationMessages) {
			VatValue.validateVatPercent(position, PositionFormFactory.this.$.vatPercent, validationMessages);
			Validation.validateNotEmpty(position, validationMessages);
		}

		@Override
		protected P save(P position) {
			this.position.vatPercent = position.vatPercent;
			return this.position;
		}

		@Override
		protected void finished(P result) {
			PositionFormFactory.this.positionsChangeListener.run();
			super.finished(result);
		}

	}
	
	/**
	 * Display-only element: `getValue` always throws, so it must never be read back into the
	 * object. For real articles it shows the quantity and unit as a clickable action text, only
	 * the unit when qty is null, and nothing for other positions.
	 */
	public static class StockAvailableFormElement extends AbstractFormElement<BigDecimal> {
		private final Frontend.SwitchComponent input = Frontend.getInstance().createSwitchComponent();
		private BusinessPosition<?, ?> position;
		
		public StockAvailableFormElement(BigDecimal key, BusinessPosition<?, ?> position) {
			super(key);
			this.position = position;
		}
	
		@Override
		public void setValue(BigDecimal qty) {
			if (position.article != null && position.article.articleBase.isArticle()) {
				
				String unit = position.article != null ? Rendering.toString(position.article.articleBase.articleUnit) : null;
				IComponent component = null;
				if (qty != null) {
					String string = Rendering.toString(qty, getProperty());
					if (unit != null) {
						string += " " + unit;
					}
					component = Frontend.getInstance().createText(new StockAvailableDetailsAction(position.article, string));
				} else if (unit != null) {
					component = Frontend.getInstance().createText(unit);
				}
				LisheaneFrontend.setCssClass(component, "formElementActionText");
				input.show(component);
			} else {
				input.show(null);
			}
		}
	
		@Override
		public BigDecimal getValue() {
			throw new IllegalStateException();
		}
	
		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}
	}



	/**
	 * Stock/charge selector whose widget depends on the offered values. No value gives a "not
	 * available" text, and one value gives a fixed stock and qty text. Several values in one stock
	 * give a combo box labelled by charge, several stocks with one charge each give a stock combo
	 * plus charge text, and anything else gives a searchable text field. `shownComponent` records
	 * which input `getValue` should read.
	 */
	public static class StockQtySelectionFormElement extends AbstractFormElement<StockQtySelection> implements Enable, Indication {
		private final SwitchComponent component;
		private IComponent shownComponent;
		private Frontend.Input<StockQty> comboBox;
		private Frontend.Input<String> input;

		// input object
		private StockQtySelection selection;
		private boolean enabled = true;
		
		public StockQtySelectionFormElement(StockQtySelection key) {
			super(key);
			component = Frontend.getInstance().createSwitchComponent();
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}
		
		private void showComponent(Frontend.IComponent shownComponent) {
			this.shownComponent = shownComponent;
			component.show(shownComponent);
		}

		@Override
		public void setValue(StockQtySelection selection) {
			this.selection = selection;
			if (!enabled || selection == null) {
				showComponent(null);
			} else {
				List<StockQty> values = selection.values != null ? selection.values : Collections.emptyList();
				// Item texts are recomputed on every `setValue`; the single-stock case below
				// overwrites them with charge-based texts.
				values.forEach(sq -> sq.itemText = sq.createItemText());
				
				if (values.isEmpty()) {
					showComponent(Frontend.getInstance().createText("Nicht verfügbar"));
				} else if (values.size() == 1) {
					IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
					IComponent qtyText = Frontend.getInstance().createText(values.get(0).getQtyUnit());
					component.show(Frontend.getInstance().createHorizontalGroup(stockText, qtyText));
				} else if (!selection.moreThanOneStock()) {
					values.forEach(sq -> sq.itemText = sq.createItemTextFromCharge());
					shownComponent = comboBox = Frontend.getInstance().createComboBox(values, null, listener());
					comboBox.setValue(selection.selectedValue);
					IComponent stockText = Frontend.getInstance().createText(values.get(0).stock.render());
					component.show(Frontend.getInstance().createHorizontalGroup(stockText, comboBox));
				} else if (!selection.moreThanOneChargeForStock()) {
					SwitchComponent chargeTextSwitchComponent = Frontend.getInstance().createSwitchComponent();
					// Keeps the charge text next to the combo box in step with the chosen stock,
					// then forwards the change as usual.
					InputComponentListener stockListener = source -> {
						StockQty stockQty = ((Frontend.Input<StockQty>) source).getValue();
						IComponent chargeText = Frontend.getInstance().createText(stockQty != null ? stockQty.createItemTextFromCharge() : null);
						chargeTextSwitchComponent.show(chargeText);
						listener().changed(source);
					};
					shownComponent = comboBox = Frontend.getInstance().createComboBox(values, null, stockListener);
					comboBox.setValue(selection.selectedValue);
					component.show(Frontend.getInstance().createHorizontalGroup(comboBox, chargeTextSwitchComponent));
				} else {
					input = Frontend.getInstance().createTextField(255, null, this::search, listener());
					if (selection.selectedValue != null) {
						input.setValue(selection.selectedValue.createSearchText());
					}
					LisheaneFrontend.setPlaceHolder(input, "Platz: Charge (Verfügbar)");
					showComponent(input);
				}
			}
		}
		
		/**
		 * Case-sensitive substring search over each value's search text; a blank query lists every
		 * value.
		 */
		private List<String> search(String query) {
			if (!StringUtils.isBlank(query)) {
				// simple search for query inside search entry
				List<String> result = new ArrayList<>();
				for (StockQty s : selection.values) {
					String itemText = s.createSearchText();
					if (itemText.contains(query)) {
						result.add(itemText);
					}
				}
				return result;
			} else {
				return selection.values.stream().map(sq -> sq.createSearchText()).toList();
			}
		}

		@Override
		public StockQtySelection getValue() {
			// A single value is always the selection. A typed text that matches no search text
			// exactly becomes a `StockQty` with an invalid-marked item text, so validation can
			// reject it.
			if (selection.values.size() == 1) {
				return new StockQtySelection(selection.values.get(0), selection.values);
			} else if (shownComponent == comboBox) {
				return new StockQtySelection(comboBox.getValue(), selection.values);
			} else if (shownComponent == input) {
				String search = input.getValue();
				for (StockQty s : selection.values) {
					String itemText = s.createSearchText();
					if (itemText.equals(search)) {
						return new StockQtySelection(s, selection.values);
					}
				}
				StockQty stockQty = new StockQty();
				stockQty.itemText = InvalidValues.createInvalidString(input.getValue());
				return new StockQtySelection(stockQty, selection.values);
			} else {
				return new StockQtySelection(null, selection.values);
			}
		}

		public void setValidationMessages(List<ValidationMessage> validationMessages, FormContent formContent) {
			if (shownComponent != null) {
				formContent.setValidationMessages(shownComponent, validationMessages.stream().map(vm -> vm.getFormattedText()).toList());
			}
		}

		/**
		 * Re-renders only on an actual change; while disabled, `setValue` shows nothing.
		 */
		public void setEnabled(boolean enabled) {
			if (this.enabled != enabled) {
				this.enabled = enabled;
				setValue(selection);
			}
		}
	}

	/**
	 * Unlike `ArticlePriceFormElement`, the lookup with its actions is always shown, whether
	 * enabled or not.
	 */
	public static class PriceFormElement extends MoneyFormElement {
		private final Frontend.Input<String> lookup;
		
		@SuppressWarnings("unchecked")
		public PriceFormElement(BigDecimal price, ActionGroup actionGroup) {
			super(price, true);
			lookup = Frontend.getInstance().createLookup((Frontend.Input<String>) super.getComponent(), actionGroup);
			LisheaneFrontend.setCssClass(lookup, "lookupRight");
		}
		
		@Override
		public Frontend.IComponent getComponent() {
			return lookup;
		}	
	}

	/**
	 * Footer built from the actions given to the constructor; none by default.
	 */
	public Frontend.IComponent createFooter() {
		return TableFormElement.TableRowFormFactory.createFooter(actions, 6, 100);
	}
}

/*
 * Turns a closed sale, or the sale behind a selected closed delivery, into a return. The editor
 * preloads return prices and quantities, shows them as editable fields per position, and on save
 * appends negative "Retour" positions. originalDelivery is set only in getSelectedDocument and
 * read by initializeObject and createForm, so it only takes effect when that call comes first.
 * ReturnTransaction clones the sale, turns each position with a return quantity into a new
 * articleReturned position, inserts it, books stockable articles into the chosen stock and saves
 * the sale through SaveDocumentTransaction.
 */
package lish.frontend.stock;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.Calculation;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.sale.SaleEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class ReturnCreator extends SaleEditor {

	private Delivery originalDelivery;
	private Sale originalSale;
	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	public boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		// Any document class passes; only the closed status counts.
		return status == DocumentStatus.closed;
	}

	@Override
	public String getTitle() {
		return MessageFormat.format(Resources.getString("ReturnCreator.title"), getObject().number);
	}

	@Override
	public Document<?, ?> getSelectedDocument() {
		// A delivery is remembered and replaced by its sale, so the editor always works on a sale.
		Document<?, ?> selectedDocument = super.getSelectedDocument();
		if (selectedDocument instanceof Delivery) {
			originalDelivery = (Delivery) selectedDocument;
			return ((Delivery) selectedDocument).sale;
		} else {
			return selectedDocument;
		}
	}
	
	@Override
	protected void initializeObject(Sale sale, boolean isNew) {
		super.initializeObject(sale, isNew);
		
		for (SalePosition salePosition : sale.positions) {
			if (salePosition.reductionType != null) {
				// The return price defaults to the net unit price: a percentage applied through
				// Calculation.applyReduction, an amount subtracted, or a new price taken as is;
				// price 20 with reductionAmount 5 gives 15.
				salePosition.priceReturn = switch (salePosition.reductionType) {
				case reductionPercent -> Calculation.applyReduction(salePosition.price, salePosition.reduction);
				case reductionAmount -> salePosition.price.subtract(salePosition.reduction);
				case newPrice -> salePosition.reduction;
				};
			} else {
				salePosition.priceReturn = salePosition.price;
			}
		}
		if (originalDelivery != null) {
			for (DeliveryPosition deliveryPosition : originalDelivery.positions) {
				// Sale positions are matched by id; get() throws if no sale position matches the
				// delivered one.
				SalePosition salePosition = sale.positions.stream().filter(p -> EqualsHelper.equalsById(p, deliveryPosition.salePosition)).findFirst().get();
				// Each delivered quantity is added onto qtyReturn, so two delivery positions of 2
				// and 3 for one sale position add 5 in total.
				salePosition.qtyReturn = Calculation.add(deliveryPosition.qty, salePosition.qtyReturn);
			}
		}
		// hasStockables decides whether the target stock is shown in the form and required in
		// validation.
		sale.account = Sale.getAccountSelection(sale.paymentType);
		sale.hasStockables = sale.calcHasStockables();
	}

	@Override
	protected void validateDocument(Sale object, List<ValidationMessage> validationMessages) {
		validateDate(object, validationMessages);
		// The target stock is only required when the sale holds stockable articles, matching the
		// combo box that is only shown then.
		if (object.hasStockables) {
            Validation.validateNotEmpty(object, validationMessages, Sale.$.toStock);
		}
	}
	
	@Override
	protected Sale save(Sale document) {
		return Backend.execute(new ReturnTransaction(document));
	}

	@Override
	protected Form<Sale> createForm() {
		// Payment type and account are only shown when the return did not start from a delivery.
		return new ReturnForm(originalDelivery == null, getObject().hasStockables);
	}
	
	private static class ReturnForm extends BusinessDocumentForm<Sale, SalePosition> {
		private final boolean withAccount;
		private final boolean hasStockables;

		public ReturnForm(boolean withAccount, boolean hasStockables) {
			super(Sale.$, true);
			this.withAccount = withAccount;
			this.hasStockables = hasStockables;
		}

		@Override
		public void buildGroupBaseEditable() {
			// The empty string keeps the column layout when no stock selection is needed.
			Object stockFormElement = hasStockables ? new ComboBoxFormElement<>(Sale.$.toStock, Stock.StockRef.getActives()) : "";
			if (withAccount) {
				line(Sale.$.customer, Sale.$.customer, stockFormElement, "", Sale.$.paymentType, Sale.$.account);
			} else {
				line(Sale.$.customer, Sale.$.customer, stockFormElement, "", "", "");
			}
			line(new AddressReadOnlyFormElement(Sale.$.address), "", Sale.$.note);
		}
		
		@Override
		protected void buildGroupSubject() {
			// no subject
		}
		
		@Override
		protected void buildGroupPositionOptions() {
			// no Position options
		}
		
		@Override
		protected void buildGroupPositions() {
			group("positions");
			line(new TableFormElement<>(Sale.$.positions, new ReturnPositionFormFactory(), true));
		}
	}
	
	private static class ReturnPositionFormFactory extends PositionFormFactory<Sale, SalePosition> {

		public ReturnPositionFormFactory() {
			super(null, SalePosition.$, false);
		}

		@Override
		protected StockQtySelectionFormElement createStockQtySelectionFormElement() {
			return null;
		}

		@Override
		protected Object createArticleFormElement(SalePosition rowPosition) {
			return new TextFormElement($.article.number);
		}
		
		@Override
		protected TextFormElement createTextFormElement() {
			return new TextFormElement($.text, 1);
		}

		@Override
		protected Object createQtyFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			// The second argument separates the read-only sold quantity from the editable return
			// quantity below.
			return new BigDecimalFormElement($.qty, false);
		}
		
		@Override
		protected Object createQtyReturnFormElement(Form<SalePosition> form, SalePosition rowPosition) {
			BigDecimalFormElement element = new BigDecimalFormElement($.qtyReturn, true);
			LisheaneFrontend.setCssClass(element.getComponent(), null);
			return element; 
		}

		@Override
		protected Object createDisplayPriceFormElement(int row, SalePosition position) {
			return new BigDecimalFormElement($.getDisplayPrice(), false);
		}

		@Override
		protected void addAdditionalLines(Form<SalePosition> form, SalePosition rowPosition) {
			form.setIgnoreCaption(true);
			// A reduction line appears only for reduced positions; percentage reductions show
			// getReductionPercent, the others the raw reduction.
			if (rowPosition.reductionType != null) {
				BigDecimal modificationKey;
				if (rowPosition.reductionType == BusinessPosition.ReductionType.reductionPercent) {
					modificationKey = $.getReductionPercent();
				} else {
					modificationKey = $.reduction;
				}
				BigDecimalFormElement modificationPriceFormElement = new BigDecimalFormElement(modificationKey, false);

				TextFormElement reductionTextFormElement = new TextFormElement($.reductionText, 1);
				
				// Eight empty cells push the reduction text, spanning two columns, its key and its
				// value to the right.
				form.line("", "", "", "", "", "", "", "",
						reductionTextFormElement, reductionTextFormElement, modificationPriceFormElement, new MoneyFormElement($.getReductionValue(), false));
			}

			FormElementList line = new FormElementList();
			// A 20-column spacer pushes the editable return price and the return value to the
			// right edge.
			line.add("", 20);
			
			
			BigDecimalFormElement priceReturnFormElement = new BigDecimalFormElement($.priceReturn, true);
			LisheaneFrontend.setCssClass(priceReturnFormElement.getComponent(), null);

			line.add(priceReturnFormElement, 2);
			line.add(new LisheaneForm.ReadOnlyBigDecimalTextFormElement($.getReturnValue()), 2);
			
			form.line(line.toArray());
		}
	}
	
	private static class ReturnTransaction implements Transaction<Sale> {
		private static final long serialVersionUID = 1L;
		
		private final Sale sale;
		private final List<SalePosition> returnPositions = new ArrayList<>();
		private final Stock.StockRef toStock;

		public ReturnTransaction(Sale sale) {
			// Works on a clone; each converted position has its return quantity and price cleared,
			// so the saved sale keeps no pending return values.
			this.sale = CloneHelper.clone(sale);
			
			for (SalePosition salePosition : this.sale.positions) {
				if (salePosition.hasQtyReturn()) {
					SalePosition returnPosition = new SalePosition();
					returnPosition.type = BusinessPosition.PositionType.articleReturned;
					returnPosition.article = salePosition.article;
					returnPosition.text = "Retour";
					returnPosition.pos = salePosition.pos;
					returnPosition.price = salePosition.priceReturn;
					returnPosition.vatIncluded = salePosition.vatIncluded;
					returnPosition.vatPercent = salePosition.vatPercent;
					// The quantity is negated, so returning 3 pieces gives a position with qty -3.
					returnPosition.qty = salePosition.qtyReturn.negate();
					returnPosition.account = salePosition.account;
					returnPositions.add(returnPosition);
					
					salePosition.qtyReturn = null;
					salePosition.priceReturn = null;
				}
			}
			// Read from the passed sale; the clone carries the same reference.
			this.toStock = sale.toStock;
		}

		@Override
		public Sale execute() {
			for (SalePosition salePosition : returnPositions) {
				salePosition.sale = sale;
				// Each return position is inserted and given its id before the stock transaction
				// refers to it.
				salePosition.id = (Long) repository().insert(salePosition);
				if (salePosition.article != null && salePosition.article.articleBase.stockable()) {
					StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
					// Booked as type sale out of the chosen return stock with the negative
					// quantity, for example fromQty -3.
					stockTrxTransaction.type = StockTrxType.sale;
					stockTrxTransaction.fromStock = this.toStock;
					stockTrxTransaction.fromQty = salePosition.qty;
					stockTrxTransaction.fromArticle = salePosition.article;
					stockTrxTransaction.salePosition = salePosition;
					stockTrxTransaction.execute();
				}
			}

			// The inserted positions join the sale before SaveDocumentTransaction saves the whole
			// document.
			sale.positions.addAll(returnPositions);

			return new SaveDocumentTransaction<>(sale).execute();
		}
	}

}

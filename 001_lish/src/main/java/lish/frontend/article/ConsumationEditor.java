/*
 * Books one outgoing stock movement, either a consumation or a delivery, for a single article, and
 * optionally links it to a project sale. createObject prefills the model with the article, a
 * stock/charge selection for that article and a quantity of one. The user picks the stock and
 * charge, adjusts the quantity and may search for a project. ConsumationEditModel.validate rejects
 * negative quantities and quantities above what the selected entry holds. save copies the model
 * into a StockTrxTransaction, using only its from-side fields, and returns the StockTrx the
 * backend produces.
 */
package lish.frontend.article;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.util.FormElementList;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.sale.Sale;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;

public class ConsumationEditor extends Editor<ConsumationEditor.ConsumationEditModel, StockTrx> {
	private final BusinessPosition.PositionArticle article;
	private final StockTrxType stockTrxType;

	public ConsumationEditor(BusinessPosition.PositionArticle article, StockTrxType stockTrxType) {
		this.article = article;
		// Any other type is rejected here, so save can pass the type into the transaction without
		// checking it again.
		if (stockTrxType != StockTrxType.consumation && stockTrxType != StockTrxType.delivery) {
			throw new IllegalArgumentException("Ungültiger stockTrxType: " + stockTrxType);
		}
		this.stockTrxType = stockTrxType;
	}

	@Override
	protected String getResourceName() {
		// The editor's name and title are looked up per transaction type, so consumation and
		// delivery get different captions from the same class.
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
	protected ConsumationEditModel createObject() {
		ConsumationEditModel consumation = new ConsumationEditModel();
		consumation.article = article;
		// Both extra arguments are null, so nothing is preselected; the user must choose a stock
		// entry before the model passes @NotEmpty.
		consumation.stockQtySelection = StockQtySelection.of(article, null, null);
		consumation.qty = BigDecimal.ONE;
		return consumation;
	}

	@Override
	protected Form<ConsumationEditModel> createForm() {
		// The first line fills seven columns: number 1, name 3, stock selection 2 and quantity 1.
		Form<ConsumationEditModel> form = new Form<>(true, 7, 50);
		
		FormElementList line = new FormElementList();
		line.add(Form.readonly(ConsumationEditModel.$.article.number));
		line.add(Form.readonly(ConsumationEditModel.$.article.name), 3);
		line.add(new PositionFormFactory.StockQtySelectionFormElement(ConsumationEditModel.$.stockQtySelection), 2);
		line.add(ConsumationEditModel.$.qty);
		form.line(line.toArray());
		
		form.group("project");
		
		ProjectFormElement projectFormElement = new ProjectFormElement(ConsumationEditModel.$.project);
		// Four blanks plus the same element three times fill the seven columns, so the project
		// field sits under the selection and quantity area.
		form.line("", "", "", "", projectFormElement, projectFormElement, projectFormElement);
		
		return form;
	}
	
	/**
	 * Text field with search suggestions that maps between a typed "number - text" string and a
	 * Sale.
	 */
	private static class ProjectFormElement extends AbstractFormElement<Sale> implements Frontend.Search<String> {

		private final Frontend.Input<String> input = Frontend.getInstance().createTextField(1000, null, this, listener());

		public ProjectFormElement(Sale path) {
			super(path);
		}

		@Override
		public Frontend.IComponent getComponent() {
			return input;
		}

		@Override
		public List<String> search(String query) {
			// Only sales of type project that match the typed text are offered as suggestions.
			List<Sale> sales = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.project).and(By.search(query)));
			// Suggestions show the person's name but setValue shows the subject; getValue reads
			// only the number, so either form parses back.
			return sales.stream().map(sale -> sale.number + " - " + sale.getPerson().getName()).toList();
		}

		@Override
		public void setValue(Sale sale) {
			if (sale != null) {
				input.setValue(sale.number + " - " + sale.getDocumentTexts().subject);
			} else {
				input.setValue(null);
			}
		}

		@Override
		public Sale getValue() {
			// For "1042 - Garden" the first space is at index 4, so "1042" is looked up by sale
			// number. Text with no space, or whose first space is at index 0 or 1, gives null.
			String s = input.getValue();
			if (!StringUtils.isEmpty(s)) {
				// the sale number is the text before the first space
				int index = s.indexOf(' ');
				if (index > 1) {
					s = s.substring(0, index);
					return Backend.findFirst(Sale.class, By.field(Sale.$.number, s));
				}
			}
			return null;
		}
	}

	@Override
	public int getHeight() {
		return 250;
	}

	@Override
	public int getWidth() {
		return 1000;
	}

	/**
	 * Holds the editor's values; $ gives the property paths that the form elements bind to.
	 */
	public static class ConsumationEditModel implements Validation {
		public static final ConsumationEditModel $ = Keys.of(ConsumationEditModel.class);

		public Article.ArticleRef article;
		@NotEmpty
		public StockQtySelection stockQtySelection;
		@Decimal(value = 3, minDecimals = 0)
		@NotEmpty
		public BigDecimal qty;
		public Sale project;
		
		@Override
		public List<ValidationMessage> validate() {
			List<ValidationMessage> validationMessages = new ArrayList<>();
			if (qty != null) {
				// A null qty adds nothing here because @NotEmpty already reports it.
				if (qty.signum() < 0) {
					validationMessages.add(Validation.createInvalidValidationMessage($.qty));
				} else if (stockQtySelection != null && stockQtySelection.selectedValue != null) {
					// With 3 available in the selected entry and qty 5, compareTo returns a
					// negative value and qty is marked invalid; when the entry's qty is null, no
					// upper limit is checked.
					if (stockQtySelection.selectedValue.qty != null && stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
						validationMessages.add(Validation.createInvalidValidationMessage($.qty));
					}
				}
			}
			return validationMessages;
		}
	}

	@Override
	protected StockTrx save(ConsumationEditModel consumation) {
		StockTrxTransaction transaction = new StockTrxTransaction();
		transaction.type = stockTrxType;
		
		// The article, charge and stock all fill the from-side of the transaction; the model's qty
		// becomes fromQty.
		transaction.fromArticle = consumation.article;
		transaction.articleCharge = consumation.stockQtySelection.selectedValue.articleCharge;
		transaction.fromQty = consumation.qty;
		transaction.fromStock = consumation.stockQtySelection.selectedValue.stock;
		
		transaction.project = consumation.project;
		return Backend.execute(transaction);
	}

}

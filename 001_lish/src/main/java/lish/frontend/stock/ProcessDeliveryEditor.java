/*
 * Processes a delivery. Positions are editable, each with a stock and quantity selection, a
 * selected quantity and, for serial-tracked articles, one serial number field per unit. A closing
 * group asks for the closing action and whether to invoice. Validation requires the closing action
 * to match whether all positions can be closed. Save then dispatches to closing, creating a closed
 * part delivery, or a plain save. SerialNumbersFormElement keeps its text fields in step with the
 * list of serial numbers and offers matching available numbers as search results.
 */
package lish.frontend.stock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.document.SerialNumbersLoader;
import lish.backend.stock.CloseDeliveryTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.sale.DeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.ReplacingTextFormElement;
import lish.model.article.ArticleBase;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.Indication;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class ProcessDeliveryEditor extends DeliveryEditor {

	@Override
	protected List<Action> createAdditionalActions() {
		// Adds SalePositionEditor as an extra action; PickingEditor overrides this with an empty
		// list.
		return List.of(new SalePositionEditor());
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = super.createObject();
		// Invoicing is off by default; the user opts in via the closing group.
		delivery.createInvoice = false;
		return delivery;
	}

	@Override
	protected void preparePositions(List<DeliveryPosition> positions) {
		super.preparePositions(positions);
		for (DeliveryPosition position : positions) {
			if (position.getArticle() != null) {
				// The remaining quantity starts at the full position quantity.
				position.remainingQty = position.qty;
				if (position.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
					// Serial numbers offered are those in the stock picked by the position's stock
					// quantity selection.
					position.availableSerialNumbers = Backend.execute(new SerialNumbersLoader(position.salePosition.article.id, position.stockQtySelection.getStock()));
				}
			}
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		Form<Delivery> form = super.createForm();
		createFormClosing(form);
		return form;
	}
	
	@Override
	protected boolean showDocumentTexts() {
		return false;
	}
	
	@Override
	public int getWidth() {
		return 1100;
	}

	protected void createFormClosing(Form<Delivery> form) {
		form.group("closing");
		// The leading empty string leaves the first column blank.
		form.line("", Delivery.$.createInvoice, createClosingActionFormElement());
	}
	
	@Override
	protected FormElement<?> createDeliveryAddressFormElement() {
		return new AddressReadOnlyFormElement(Delivery.$.address);
	}

	@Override
	protected void updateQtyAvailable(Delivery delivery) {
		super.updateQtyAvailable(delivery);
		for (DeliveryPosition position : delivery.positions) {
			BusinessPosition.PositionArticle article = position.getArticle();
			// Only stockable articles get a stock quantity selection, rebuilt from the delivery's
			// source stock and the selected quantity.
			if (article != null && article.articleBase.stockable()) {
				position.stockQtySelection = StockQtySelection.of(position.getArticle(), delivery.fromStock, position.selectedQty);
				if (position.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none) {
					// Reloaded because the selected stock may have changed with the source stock.
					position.availableSerialNumbers = Backend.execute(new SerialNumbersLoader(position.salePosition.article.id, position.stockQtySelection.getStock()));
				}
			}
		}
	}

	protected Object createClosingActionFormElement() {
		// Copied into an ArrayList because the fixed-size list from Arrays.asList cannot remove
		// elements; without stayOpen the user must choose a closing action.
		List<Delivery.ClosingAction> closingActions = new ArrayList<>(Arrays.asList(Delivery.ClosingAction.values()));
		closingActions.remove(Delivery.ClosingAction.stayOpen);
		return new ComboBoxFormElement<>(Delivery.$.closingAction, closingActions);
	}
	
	@Override
	protected boolean positionsEditable() {
		return true;
	}
	
	@Override
	protected void populatePositionLineWithStockAndCharge(FormElementList line, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// Group lines with parts show empty text in place of the stock selector.
		if (!hasParts) {
			line.add(new PositionFormFactory.StockQtySelectionFormElement(DeliveryPosition.$.stockQtySelection), 3);
		} else {
			line.add(new ReplacingTextFormElement(DeliveryPosition.$.stockQtySelection, ""), 3);
		}
	}

	@Override
	protected void populatePositionLineWithQty(FormElementList line, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		Object qtyFormElement = "";
		// Only the first line of a position shows the quantity; the other lines get an empty cell.
		if (first) {
			qtyFormElement = createQtyFormElement(hasParts);
		}
		line.add(qtyFormElement, 1);
	}

	@Override
	protected void populatePositionLineWithSelectedQty(FormElementList line, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		if (!hasParts) {
			BigDecimalFormElement qtyFormElement = new BigDecimalFormElement(DeliveryPosition.$.selectedQty, true) {
				@Override
				public String getCaption() {
					return getSelectedQtyFormElementCaption();
				}
			};
			// Passing null as the CSS class to setCssClass.
			LisheaneFrontend.setCssClass(qtyFormElement.getComponent(), null);
			line.add(qtyFormElement, 1);
		} else { // for group lines
			// Group lines get one empty cell in place of the quantity input.
			line.add(new ReplacingTextFormElement(DeliveryPosition.$.selectedQty, ""));
		}
	}	
	
	@Override
	protected void addSerialNumberFormElement(Form<DeliveryPosition> form, DeliveryPosition position) {
		// Serial fields appear only for serial-tracked articles with a non-zero selected quantity.
		if (position.getSerialNumberHandling() != ArticleBase.SerialNumberHandling.none && position.selectedQty != null && position.selectedQty.signum() != 0) {
			form.setIgnoreCaption(false);
			SerialNumbersFormElement serialNumbersFormElement = new SerialNumbersFormElement(position, DeliveryPosition.$.serialNumbers);
			form.line("", serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			// The list is built from the current selected quantity; the dependency below rebuilds
			// it whenever that quantity changes.
			position.serialNumbers = position.updateSerialNumberList(position.selectedQty);
			form.addDependency(DeliveryPosition.$.selectedQty, (qty, p) -> p.updateSerialNumberList(qty), DeliveryPosition.$.serialNumbers);
		}
	}

	@Override
	protected void validate(Delivery delivery, List<ValidationMessage> validationMessages) {
		super.validate(delivery, validationMessages);
		if (delivery.closingAction != null) {
			// close needs every position closeable and closeAsPart needs at least one that is not,
			// e.g. three closeable positions with closeAsPart are rejected.
			boolean allCloseable = delivery.positions.stream().allMatch(p -> p.closeable());
			if ((delivery.closingAction == Delivery.ClosingAction.close && !allCloseable)
					 || (delivery.closingAction == Delivery.ClosingAction.closeAsPart && allCloseable)) {
				validationMessages.add(Validation.createInvalidValidationMessage(Delivery.$.closingAction));
			}
		} else {
			// A missing closing action is reported as empty.
			validationMessages.add(Validation.createEmptyValidationMessage(Delivery.$.closingAction));
		}

	}

	@Override
	protected Delivery save(Delivery delivery) {
		delivery = delivery.postProcess();
		if (delivery.closingAction == Delivery.ClosingAction.close) {
			// Boolean.TRUE.equals treats a null createInvoice as no invoice.
			return Backend.execute(new CloseDeliveryTransaction(delivery, Boolean.TRUE.equals(delivery.createInvoice)));
		} else if (delivery.closingAction == Delivery.ClosingAction.closeAsPart) {
			// newDeliveryClosed is true, so the part delivery is closed, its stock transactions
			// are booked and the sale's delivery status is updated.
			return Backend.execute(new PartDeliveryEditor.CreatePartDeliveryTransaction(delivery, true, delivery.createInvoice));
		} else {
			// Any other closing action only saves the delivery.
			return Backend.execute(new SaveDocumentTransaction<>(delivery));
		}
	}

	/**
	 * Shows one text field per serial number inside a switch component, which is replaced whenever
	 * the number of values changes.
	 */
	public static class SerialNumbersFormElement extends AbstractFormElement<List<String>> implements Indication {
		private final Frontend.SwitchComponent component;
		/**
		 * Last list passed to setValue or built by getValue.
		 */
		private List<String> values;
		private List<Frontend.Input<String>> fields;
		/**
		 * Suggests available serial numbers containing the typed text; null for positions that are
		 * not delivery positions.
		 */
		private final Frontend.Search<String> search;
		
		public SerialNumbersFormElement(DocumentPosition<?, ?> position, List<String> key) {
			super(key);
			this.values = List.of();
			this.fields = new ArrayList<>();
			this.component = Frontend.getInstance().createSwitchComponent();
			if (position instanceof DeliveryPosition deliveryPosition) {
				// Null entries are skipped so contains is never called on null.
				search = query -> deliveryPosition.availableSerialNumbers.stream().filter(s -> s != null && s.contains(query)).toList();
			} else {
				search = null;
			}
		}

		@Override
		public String getCaption() {
			return Resources.getString("serialNumbers");
		}

		@Override
		public void setValue(List<String> values) {
			if (values == null) {
				values = List.of();
			}
			// Fields are rebuilt only when the count changes, e.g. three fields and one value keep
			// the first field, while one field and three values add two.
			if (values.size() != fields.size()) {
				if (values.size() < fields.size()) {
					fields = fields.subList(0, values.size());
				} else {
					// add a text field for each additional value
					while (values.size() > fields.size()) {
						fields.add(Frontend.getInstance().createTextField(255, null, search, listener()));
					}
				}
				// Shows the new field set by replacing the switch component's content.
				component.show(Frontend.getInstance().createVerticalGroup(fields.toArray(new Frontend.IComponent[0])));
			}
			
			this.values = values;
			for (int i = 0; i < values.size(); i++) {
				fields.get(i).setValue(values.get(i));
			}
		}

		@Override
		public List<String> getValue() {
			// Builds the list from the text fields, so typed input is returned rather than the
			// values last set.
			values = new ArrayList<>();
			for (int i = 0; i < fields.size(); i++) {
				values.add(fields.get(i).getValue());
			}
			return values;
		}

		@Override
		public Frontend.IComponent getComponent() {
			return component;
		}

		@Override
		public void setValidationMessages(List<ValidationMessage> validationMessages, Frontend.FormContent formContent) {
			// Clears old messages on every field, then routes each IndexProperty message to the
			// field at its index; other messages are not shown here.
			fields.forEach(f -> formContent.setValidationMessages(f, List.of()));
			for (ValidationMessage validationMessage : validationMessages) {
				Property property = validationMessage.getProperty();
				if (property instanceof Validator.IndexProperty indexProperty) {
					int index = indexProperty.getIndex();
					formContent.setValidationMessages(fields.get(index), List.of(validationMessage.getFormattedText()));
				}
			}
		}		
	}
}

/*
 * Editor for open deliveries. It builds a six-column form with person, delivery address, source
 * stock, note, optional document texts, and a table of positions whose rows come from
 * DeliveryPositionFormFactory. createObject clones the selected delivery, fills each position's
 * stock quantity from the backend, and sets remaining quantity to ordered quantity; changing the
 * source stock recomputes those stock quantities. Row actions split or delete lines of one sale
 * position and all go through updatePositions, which recomputes stock, clears cached row forms and
 * pushes the list back into the table. Many protected hooks return empty strings or do nothing and
 * can be overridden; saving is a plain Backend.save.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.Calculation;
import lish.frontend.document.PositionFormElement;
import lish.frontend.stock.PartDeliveryEditor;
import lish.frontend.util.FormElementList;
import lish.frontend.util.ReplacingTextFormElement;
import lish.frontend.util.StockFormElement;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.StockQty;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;

public class DeliveryEditor extends AbstractDocumentEditor<Delivery, DeliveryPosition>{

	/**
	 * Assigned in createForm, so updatePositions and the row actions work only after the form has
	 * been built.
	 */
	protected TableFormElement<DeliveryPosition> positionsFormElement;

	@Override
	public boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		return status == DocumentStatus.open;
	}
	
	@Override
	public String getTitle() {
		return "Lieferung " + getObject().number;
	}
	
	@Override
	protected List<Action> createAdditionalActions() {
		// When a part delivery finishes, this editor is cancelled first and then reports that
		// delivery as its own result.
		PartDeliveryEditor deliveryEditor = new PartDeliveryEditor(getObject());
		deliveryEditor.setFinishedListener(delivery -> {
			getCancelAction().run();
			finished(delivery);
		});
		return List.of(new SalePositionEditor(), deliveryEditor);
	}

	@Override
	protected Delivery createObject() {
		Delivery delivery = (Delivery) CloneHelper.clone(getSelectedDocument());
		// Stock quantities are computed on the clone before remainingQty is set, so the first
		// rendering already shows them.
		updateQtyAvailable(delivery);
		delivery.updateBundleAndParts();
		preparePositions(delivery.positions);
		return delivery;
	}

	protected void preparePositions(List<DeliveryPosition> positions) {
		for (DeliveryPosition deliveryPosition : positions) {
			// remainingQty starts equal to qty. SalePositionEditor.finished later treats
			// selectedQty equal to remainingQty as "not changed by the user".
			deliveryPosition.remainingQty = deliveryPosition.qty;
		}
	}

	@Override
	protected Form<Delivery> createForm() {
		// Each line below supplies six entries. An element listed twice takes two of them, and
		// empty strings leave cells blank.
		Form<Delivery> form = new Form<>(true, 6, 80);
		
		form.line(Delivery.$.getPerson(), Delivery.$.getPerson(), createDeliverySelection(), "", "", "");
		form.line(Form.<Object>readonly(Delivery.$.email), Form.<Object>readonly(Delivery.$.getPerson().phone), "", "", "", "");		
		
		Object fromStockFormElement = createStockFormElement();
		Object pickingStockFormElement = createPickingStockFormElement();
		
		Object deliveryAddressFormElement = createDeliveryAddressFormElement();
		StringFormElement noteFormElement = new StringFormElement(Delivery.$.note, 2);
		
		form.line(deliveryAddressFormElement, deliveryAddressFormElement, fromStockFormElement, pickingStockFormElement, noteFormElement, noteFormElement);
		
		if (showDocumentTexts()) {
			form.group("subject");
			// The texts editor gets a supplier, so it reads the current edited object whenever it
			// runs.
			ActionFormElement textsActionFormElement = new ActionFormElement(new BusinessDocumentForm.DocumentTextsEditor(() -> getObject()));
			form.line(textsActionFormElement, "", "");
		}		
		
		form.group("assignments");
		DeliveryPositionFormFactory formFactory = new DeliveryPositionFormFactory();
		// Whether rows are editable comes from positionsEditable, which is false here.
		this.positionsFormElement = new TableFormElement<>(Delivery.$.positions, formFactory, positionsEditable());
		form.line(positionsFormElement);
		
		return form;
	}

	protected boolean showDocumentTexts() {
		return true;
	}

	protected Object createDeliverySelection() {
		return "";
	}

	protected Object createStockFormElement() {
		// When the stock changes, the no-argument updateQtyAvailable recomputes stock on the
		// edited object and signals objectChanged.
		return new StockFormElement(Delivery.$.fromStock, this::updateQtyAvailable);
	}

	protected Object createPickingStockFormElement() {
		return "";
	}

	protected FormElement<?> createDeliveryAddressFormElement() {
		return new DeliveryAddressFormElement(Delivery.$.address);
	}
	
	private void updateQtyAvailable() {
		updateQtyAvailable(getObject());
		objectChanged();
	}
	
	protected void updateQtyAvailable(Delivery delivery) {		
		// For each position with an article, all StockQty rows of that article are loaded,
		// narrowed to fromStock if one is chosen, and their non-null quantities are summed. For
		// example, rows 3, null and 5 with no stock chosen give 8; if only the 5 row belongs to
		// fromStock, the result is 5. Positions without an article keep their previous qtyStock.
		for (DeliveryPosition p : delivery.positions) {
			if (p.salePosition.article != null) {
				List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article.id, p.salePosition.article.id));
				if (delivery.fromStock != null) {
					// Stocks are compared by id because the delivery is a clone and may hold
					// different instances.
					stockQtys = stockQtys.stream().filter(sq -> EqualsHelper.equalsById(delivery.fromStock, sq.getStock())).toList();
				}
				p.qtyStock = stockQtys.stream().map(sq -> sq.qty).filter(qty -> qty != null).reduce(BigDecimal.ZERO, BigDecimal::add);
			}
		}
	}
	

	protected boolean positionsEditable() {
		// Read-only here. The split and delete actions are built only when a row form is editable.
		return false;
	}
	
	@Override
	public int getHeight() {
		return 700;
	}

	@Override
	protected Delivery save(Delivery delivery) {
		return Backend.save(delivery);
	}
	
	protected void updatePositions(List<DeliveryPosition> positions) {
		updateQtyAvailable(getObject());
		// Cached row forms are cleared so every row is rebuilt, since inserting or deleting
		// changes the first/last flags of its neighbours.
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(positions);
	}

	protected class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {

		public DeliveryPositionFormFactory() {}

		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			// first and last refer to position within the rows that share a salePosition.
			// oneOfMany is true when a sale position is split over several rows.
			boolean	first = getObject().isFirstPositionOfGroup(rowPosition, p -> p.salePosition);
			boolean last = getObject().isLastPositionOfGroup(rowPosition, p -> p.salePosition);
			boolean	oneOfMany = !first || !last;

			// Editable rows get twelve columns plus columnCountDelta; read-only rows get ten.
			Form<DeliveryPosition> form = new Form<>(editable, editable ? (12 + columnCountDelta()) : 10, 8);
			// Only row 0 shows captions, so they act as the table header.
			form.setIgnoreCaption(row > 0);

			FormElementList list = new FormElementList();

			populatePositionLineWithPosNumber(list, rowPosition, editable, first, oneOfMany);
			populatePositionLineWithArticle(list, rowPosition, first);
			populatePositionLineWithQty(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			populatePositionLineWithStockAndCharge(list, rowPosition, first, oneOfMany, rowPosition.isBundle);
			populatePositionLineWithSelectedQty(list, rowPosition, first, oneOfMany, rowPosition.isBundle);

			form.line(list.toArray());
			addSerialNumberFormElement(form, rowPosition);

			return form;
		}

	}

	protected int columnCountDelta() {
		return 0;
	}

	public class DeletePositionAction extends Action {

		private final DeliveryPosition position;

		public DeletePositionAction(DeliveryPosition position) {
			this.position = position;
		}
		
		@Override
		public void run() {
			List<DeliveryPosition> positions = getObject().positions;
			// Removal uses the list's equality, then the table is refreshed with the shortened
			// list.
			positions.remove(position);
			updatePositions(positions);
		}
		
	}

	protected class AddDeliveryLineAction extends Action {

		private final DeliveryPosition sourcePosition;
		
		public AddDeliveryLineAction(DeliveryPosition sourcePosition) {
			this.sourcePosition = Objects.requireNonNull(sourcePosition);
		}
		
		@Override
		public void run() {
			List<DeliveryPosition> positions = getObject().positions;
			DeliveryPosition deliveryPosition = new DeliveryPosition();
			deliveryPosition.delivery = sourcePosition.delivery;
			deliveryPosition.salePosition = sourcePosition.salePosition;
			deliveryPosition.name = sourcePosition.name;
			deliveryPosition.qty = sourcePosition.qty;
			deliveryPosition.remainingQty = sourcePosition.remainingQty;
			// subtract all selected qty in same positions
			for (int index = positions.indexOf(sourcePosition); index >= 0 && positions.get(index).salePosition == sourcePosition.salePosition; index--) {
				deliveryPosition.qty = Calculation.subtract(deliveryPosition.qty, positions.get(index).selectedQty);
			}
			deliveryPosition.stockQtySelection = sourcePosition.stockQtySelection;
			deliveryPosition.availableSerialNumbers = sourcePosition.availableSerialNumbers;
			// Inserting directly after the source keeps all rows of one sale position next to each
			// other, which the first/last grouping and the backward walk rely on.
			positions.add(positions.indexOf(sourcePosition) + 1, deliveryPosition);
			updatePositions(positions);
		}
		
	}	
	
	protected void populatePositionLineWithPosNumber(FormElementList list, DeliveryPosition position, boolean editable, boolean first, boolean oneOfMany) {
		if (editable) {
			ActionGroup actionGroup = new ActionGroup("");
			// A row with a fixed exact-one stock selection, a one-piece quantity or a bundle gets
			// a disabled position text and no actions. Other rows get the action group, with
			// delete offered only when the sale position has several rows.
			if (position.stockQtySelection == null || !position.stockQtySelection.exactOne()) {
				if (position.isQtyOnePiece() || position.isBundle) {
					StringFormElement formElement = new StringFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);
					formElement.setEnabled(false);
					list.add(formElement);
				} else {
					if (oneOfMany) {
						actionGroup.add(new DeletePositionAction(position));
					}
					actionGroup.add(new AddDeliveryLineAction(position));
					list.add(new PositionFormElement(DeliveryPosition.$.salePosition, first, actionGroup));
				}
			} else { // StockSelection fixed
				StringFormElement formElement = new StringFormElement(DeliveryPosition.$.salePosition.getPositionText(), 1);
				formElement.setEnabled(false);
				list.add(formElement);
			}
		} else {
			list.add(DeliveryPosition.$.salePosition.getPositionText());
		}		
	}

	protected void populatePositionLineWithArticle(FormElementList list, DeliveryPosition rowPosition, boolean first) {
		Object nameFormElement = "";
		// Only the first row of a group shows number and name. Later rows keep the same cell
		// widths: 1 + 3 + 2 with variations, or 1 + 5 without, so columns line up.
		if (first) {
			list.add(new TextFormElement(DeliveryPosition.$.salePosition.number, 1));
			nameFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
		} else {
			list.add("", 1);
		}

		if (rowPosition.getDocument().hasVariations()) {
			list.add(nameFormElement, 3);
			list.add(new TextFormElement(DeliveryPosition.$.salePosition.article.variant, 1), 2);
		} else {
			list.add(nameFormElement, 5);
		}
	}
	
	public class SalePositionEditor extends SaleEditor {

		public SalePositionEditor() {
			// The sale editor action is enabled explicitly so it can be run from this delivery
			// editor.
			setEnabled(true);
		}
		
		@Override
		protected Form<Sale> createForm() {
			return new SalePositionForm();
		}

		/**
		 * Sale form with the person editable and date and number read-only, an empty subject group
		 * and no position options.
		 */
		public static class SalePositionForm extends BusinessDocumentForm<Sale, SalePosition> {
			public SalePositionForm() {
				super(Sale.$, true);
			}

			@Override
			public void buildGroupBaseEditable() {
				line($.getPerson(), readonly($.date), readonly($.number));
			}
			
			@Override
			protected void buildGroupSubject() {
			}
			
			@Override
			protected boolean showPositionOptions() {
				return false;
			}
		}
		
		@Override
		public Sale getSelectedDocument() {
			// The sale edited is the one referenced by the delivery currently being edited.
			return DeliveryEditor.this.getObject().sale;
		}
		
		@Override
		protected void finished(Sale sale) {
			Delivery delivery = DeliveryEditor.this.getObject();
			
			// reload the delivery from the backend
			Delivery reloaded = Backend.read(Delivery.class, delivery.id);
			// The reloaded data is copied into the existing object, so getObject and the form keep
			// working on the same instance.
			CloneHelper.deepCopy(reloaded, delivery);
			
			// Positions stored for this delivery are merged by id into the editor's list, which
			// may hold split rows and user selections.
			List<DeliveryPosition> positions = Backend.find(DeliveryPosition.class, By.field(DeliveryPosition.$.delivery, delivery));
			for (DeliveryPosition position : positions) {
				Optional<DeliveryPosition> existing = delivery.positions.stream().filter(p -> EqualsHelper.equals(p.id, position.id)).findFirst();
				
				if (existing.isPresent()) { // position already in the editor
					DeliveryPosition existingPosition = existing.get();
					if (existingPosition.selectedQty != null) {
						// If the selection still equals remainingQty, the new qty is taken;
						// otherwise the user's value is capped at it. Example: selected 6,
						// remaining 6, new qty 9 gives 9; selected 4, remaining 6, new qty 3 gives
						// 3.
						boolean noPreviousUserChange = existingPosition.selectedQty.compareTo(existingPosition.remainingQty) == 0;
						if (noPreviousUserChange) {
							existingPosition.selectedQty = position.qty;							
						} else {
							existingPosition.selectedQty = existingPosition.selectedQty.min(position.qty);														
						}
					} else {
						existingPosition.selectedQty = position.qty;
					}
					existingPosition.qty = position.qty;
					existingPosition.remainingQty = position.qty;
				} else { // position not yet in the editor
					// The stock selection uses the selectedQty read from the backend, before the
					// next lines overwrite it with remainingQty.
					position.stockQtySelection = StockQtySelection.of(position.salePosition.article, delivery.fromStock, position.selectedQty);
					position.delivery = delivery;
					position.remainingQty = position.qty;
					position.selectedQty = position.remainingQty;
					delivery.positions.add(position);
				}
			}
			// The table is refreshed with the merged list before the sale editor finishes.
			DeliveryEditor.this.updatePositions(delivery.positions);
			super.finished(sale);
		}
	};

	protected void populatePositionLineWithQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// do nothing
	}
	
	protected void populatePositionLineWithStockAndCharge(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		// Bundle rows pass an empty string as the replacement value, other rows pass null.
		FormElement<?> qtyAvailableFormElement = new ReplacingTextFormElement(DeliveryPosition.$.qtyStock, hasParts ? "" : null, "Bestand");
		list.add(qtyAvailableFormElement, 1);
	}

	protected void populatePositionLineWithSelectedQty(FormElementList list, DeliveryPosition position, boolean first, boolean oneOfMany, boolean hasParts) {
		FormElement<?> qtyFormElement = createQtyFormElement(hasParts);
		list.add(qtyFormElement, 1);
	}

	protected void addSerialNumberFormElement(Form<DeliveryPosition> form, DeliveryPosition rowPosition) {
		// do nothing
	}

	protected TextFormElement createQtyFormElement(boolean hasParts) {
		// The quantity cell uses the same bundle rule as the stock cell, with an empty string only
		// for bundle rows.
		return new ReplacingTextFormElement(DeliveryPosition.$.getQtyUnit(), hasParts ? "" : null, "Lieferung");
	}

	protected String getSelectedQtyFormElementCaption() {
		return "Menge";
	}

}

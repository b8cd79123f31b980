/*
 * Shows the sum of a list of positions' quantities in a read-only field, with a lookup editor for
 * changing each quantity. The editor copies every qty into selectedQty and edits selectedQty in a
 * table whose rows show the owning delivery or intake. On save it copies selectedQty back into
 * qty, and finished then re-renders the sum and fires a change. The list is shared by reference
 * between this element and the edit model, so saving changes those position objects directly.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.purchase.IntakePosition;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;

public class QtyFormElement<P extends DocumentPosition<P, O>, O extends Document<O, P>> extends AbstractFormElement<List<P>> {
	
	protected Frontend.Input<String> lookup;
	protected Frontend.Input<String> input;
	
	/**
	 * Set by setValue and read by QtyEditor.createObject, so setValue must come before the lookup
	 * is opened.
	 */
	private List<P> positions;

	protected QtyFormElement(List<P> key) {
		super(key);
		input = Frontend.getInstance().createReadOnlyTextField();
		lookup = Frontend.getInstance().createLookup(input, new QtyEditor());
	}
	
	protected String render(List<P> positions) {
		// Adds the quantities starting from zero, e.g. 2 and 3.5 give 5.5; an empty list gives 0.
		BigDecimal sum = positions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		// The delivery position's qty property formats the sum, for intake positions as well.
		return Rendering.toString(sum, Keys.getProperty(DeliveryPosition.$.qty));
	}

	@Override
	public void setValue(List<P> positions) {
		this.positions = positions;
		input.setValue(render(positions));
	}

	@Override
	public List<P> getValue() {
		return positions;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return lookup;
	}
	
	public static class QtyEditModel<P extends DocumentPosition<P, O>, O extends Document<O, P>> {
		public static final QtyEditModel<?,?> $ = Keys.of(QtyEditModel.class);
		
		public List<P> positions;
	}

	private class QtyEditor extends Editor.SimpleEditor<QtyEditModel<P, O>> {
		
		@Override
		protected QtyEditModel<P, O> createObject() {
			QtyEditModel<P, O> editModel = new QtyEditModel<>();
			editModel.positions = positions;
			for (P p : editModel.positions) {
				// Edits go to selectedQty, and qty changes only in save.
				p.selectedQty = p.qty;
			}
			return editModel;
		}
		
		@Override
		protected Form<QtyEditModel<P, O>> createForm() {
			Form<QtyEditModel<P, O>> form = new Form<>(4);
			form.line(new TableFormElement(QtyEditModel.$.positions, new QtyTableFormFactory(), true));
			return form;
		}
		
		@Override
		protected QtyEditModel<P, O> save(QtyEditModel<P, O> editModel) {
			for (P p : editModel.positions) {
				// Applies the edited quantities to the shared positions.
				p.qty = p.selectedQty;
			}
			return editModel;
		}
	
		@Override
		protected void finished(QtyEditModel<P, O> editModel) {
			// Re-renders the new sum, then notifies listeners of the change.
			QtyFormElement.this.setValue(editModel.positions);
			QtyFormElement.this.fireChange();
		}
		
		private class QtyTableFormFactory implements TableFormElement.TableRowFormFactory<P> {
	
			@Override
			public Form<P> create(P position, int row, boolean editable) {
				Form<P> form = new Form<>(4);
				
				// Quantities are editable only while the owning document's status is open;
				// otherwise they are read-only.
				boolean qtyEditable = position.getDocument().getDocumentStatus() == DocumentStatus.open;
				
				// Delivery and intake positions show their document's number, date and status next
				// to the quantity; any other position type gets an empty row form.
				if (position instanceof DeliveryPosition deliveryPosition) {
					Object qty = qtyEditable ? DeliveryPosition.$.selectedQty : Form.readonly(DeliveryPosition.$.selectedQty);
					form.line(Form.readonly(DeliveryPosition.$.delivery.number), Form.readonly(DeliveryPosition.$.delivery.date), Form.readonly(DeliveryPosition.$.delivery.getDocumentStatus()), qty);
				} else if (position instanceof IntakePosition intakePosition) {
					Object qty = qtyEditable ? IntakePosition.$.selectedQty : Form.readonly(IntakePosition.$.selectedQty);
					form.line(Form.readonly(IntakePosition.$.intake.number), Form.readonly(IntakePosition.$.intake.date), Form.readonly(IntakePosition.$.intake.getDocumentStatus()), qty);
				}
				return form;
			}
		}
	}

}

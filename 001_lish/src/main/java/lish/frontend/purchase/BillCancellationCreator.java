/*
 * Cancels an existing bill instead of editing it. The editor is offered only for bills that are
 * not yet cancelled. Its business document form leaves the related documents, position options,
 * positions and totals sections empty, and position validation is skipped. Saving runs a backend
 * transaction that applies DocumentStornoTransaction to the bill and returns the bill as read back
 * afterwards.
 */
package lish.frontend.purchase;

import java.text.MessageFormat;
import java.util.List;

import lish.backend.finance.DocumentStornoTransaction;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class BillCancellationCreator extends DocumentEditor<Bill, BillPosition> {

	public BillCancellationCreator() {
		super(Bill.$, BillPosition.$);
	}

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// Only exactly the Bill class qualifies, and a bill already in cancelled status is
		// refused, so a bill cannot be cancelled twice.
		return clazz == Bill.class && status != DocumentStatus.cancelled;
	}

	@Override
	public String getTitle() {
		// The bill number fills the first argument of the resource pattern.
		return MessageFormat.format(Resources.getString("BillCancellationCreator.title"), getObject().number);
	}

	@Override
	protected Form<Bill> createForm() {
		return new BusinessDocumentForm<Bill, BillPosition>(Bill.$, false) {
			@Override
			protected void buildRelatedDocuments() {
				// no related documents for cancellation
			}
			@Override
			protected void buildGroupPositionOptions() {
				// no position options
			}
			@Override
			protected void buildGroupPositions() {
				// positions are not needed
			}
			@Override
			protected void buildTotals() {
				// totals are not needed
			}		
		};
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
	}
	
	@Override
	protected void validateDocument(Bill object, List<ValidationMessage> validationMessages) {
		// no positions to validate
	}

	@Override
	protected Bill save(Bill bill) {
		// The Bill returned to the editor is the one the transaction reads back, not the object
		// passed in.
		return Backend.execute(new BillCancellationTransaction(bill));
	}

	public record BillCancellationTransaction(Bill bill) implements Transaction<Bill> {

		@Override
		public Bill execute() {
			// storno the entire bill, then read it back
			new DocumentStornoTransaction(bill).execute();
			
			// Reading by id after the storno returns the state the storno wrote, rather than the
			// copy held by the editor.
			return read(Bill.class, bill.id);
		}
	}
	
}

/*
 * Lists deliveries in a document table, with the document view's user as an extra column, and
 * offers no action to create a new delivery from here.
 */
package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.frontend.document.DocumentTablePage;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.action.ActionGroup;

public class DeliveryTablePage extends DocumentTablePage<Delivery, DeliveryPosition> {

	public DeliveryTablePage() {
		super(Delivery.$);
	}
	
	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of(DocumentView.$.user);
	}

	@Override
	public void addNewDocumentAction(ActionGroup actions) {
		// don't add the new action
	}
	
}

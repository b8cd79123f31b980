package lish.frontend.purchase;

import lish.frontend.document.DocumentTablePage;
import lish.frontend.finance.BillCreator;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.action.ActionGroup;

public class PurchaseTablePage extends DocumentTablePage<Purchase, PurchasePosition> {

    public PurchaseTablePage() {
        super(Purchase.$);
    }

    public PurchaseTablePage(Person supplier) {
        super(Purchase.$, supplier);
    }

    @Override
    public void addNewDocumentAction(ActionGroup actions) {
        // New purchases use the table editor, and a bill with positions can be created from this
        // page.
        actions.add(new NewDocumentTableEditor());
        actions.add(new BillCreator(BillCreator.BillCreatorType.niuWithPositions));
        actions.addSeparator();
    }

}

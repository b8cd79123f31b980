/*
 * Lists purchases, either all of them or those of one supplier. The new-document actions offer a
 * table editor and a bill creator. The row actions extend the inherited ones with OrdpExport.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;

import lish.backend.sync.opentrans.OrdpExport;
import lish.frontend.document.DocumentTablePage;
import lish.frontend.finance.BillCreator;
import lish.model.person.Person;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;

import org.minimalj.frontend.action.Action;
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
        actions.add(new NewDocumentTableEditor());
        actions.add(new BillCreator(BillCreator.BillCreatorType.niuWithPositions));
        actions.addSeparator();
    }

    // the export acts on the list's rows, so the purchase page doesn't offer it
    @Override
    public List<Action> getTableActions() {
        // The inherited list is copied, so adding works even if it is immutable and leaves it
        // unchanged.
        List<Action> actions = new ArrayList<>(super.getTableActions());
        actions.add(new OrdpExport());
        return actions;
    }

}

/*
 * Models a goods receipt for a purchase, with a status mapped to a generic document status through
 * DocumentStatus.MAP_INTAKE_STATUS in both directions. fromPurchase creates an intake from a
 * purchase, and the supplier is always read through that purchase rather than stored.
 * loadRelatedDocuments collects bills, purchases and, for a single purchase, the other intakes of
 * that purchase. postProcess returns a copy with zero-quantity lines dropped and serial-numbered
 * lines split into one line per serial number.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.frontend.purchase.IntakePage;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Delivery;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;

public class Intake extends Document<Intake, IntakePosition> {

    /**
     * Key instance used for $.status and the method keys below.
     */
    public static final Intake $ = Keys.of(Intake.class);

    public enum IntakeStatus {
        open, avi, closed, cancelled
    }

    @NotEmpty
    @Comment("Das Gegenstück zum Rüsten gibt es bei der Anlieferung nicht"
            + ", daher kein Status 'processing'")
    public IntakeStatus status = IntakeStatus.open;

    @NotEmpty
    public Purchase purchase;

    @Comment("Hierhin wird geliefert werden oder ist geliefert worden")
    public Stock.StockRef toStock;

    @Comment("Teilanlieferung. Ein Einkauf kann beliebig viele Teillieferungen beinhalten,"
            + " aber nur eine Rest- oder Gesamtlieferung.")
    @NotEmpty
    public Boolean partIntake = false;

    public transient Delivery.ClosingAction closingAction;

    @Override
    public Intake getKeys() {
        return $;
    }

    @Override
    public IntakePosition getPositionKeys() {
        return IntakePosition.$;
    }

    @Override
    public Object getStatusKey() {
        return $.status;
    }

    @Override
    public DocumentStatus getDocumentStatus() {
        // On the key object a method key is returned; otherwise status is translated through the
        // intake mapping.
        return Keys.isKeyObject(this)
                ? Keys.methodOf(this, "documentStatus")
                : DocumentStatus.MAP_INTAKE_STATUS.get(status);
    }

    @Override
    public void setDocumentStatus(DocumentStatus documentStatus) {
        // The reverse mapping turns a generic status back into an IntakeStatus.
        status = DocumentStatus.set(documentStatus, DocumentStatus.MAP_INTAKE_STATUS);
    }

    public Intake() {
    }
    
    @Override
    public PersonView getPerson() {
        // The supplier comes from the purchase, so it is null while no purchase is set.
        return purchase != null ? purchase.supplier : null;
    }
    @Override
    public void setPerson(PersonView person) {
        // Can't be set
    }
    @Override
    public Criteria getPersonCriteria() {
        return Person.SUPPLIER;
    }

    public static Intake fromPurchase(Purchase purchase) {
        // from copies the shared document data first; the assignments after it link the purchase
        // and take over its target stock and address.
        Intake intake = new Intake();
        intake.from(purchase);
        intake.purchase = purchase;
        intake.toStock = purchase.toStock;
        intake.address = purchase.address;
        return intake;
    }

    @Override
    public void getActions(ActionGroup actions) {
        super.getActions(actions);
        // The processing editor comes after the inherited actions.
        actions.add(new ProcessIntakeEditor());
    }

    @Override
    public ProcessIntakeEditor createEditor() {
        return null;
    }

    @Override
    public IntakePage createPage(List<DocumentView> allDocuments) {
        return new IntakePage(this, allDocuments);
    }

    @Override
    public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
        // Bills and purchases linked to this intake are always added.
        relatedDocuments.addAll(Backend.execute(new DocumentLoader(Bill.class, this)));
        List<DocumentView> purchases = Backend.execute(new DocumentLoader(Purchase.class, this));
        relatedDocuments.addAll(purchases);

        // Sibling intakes are looked up only when exactly one purchase is found. A Purchase
        // carrying only the loaded id is enough to query its intakes, and this intake is excluded
        // by id.
        if (purchases.size() == 1) {
            Purchase purchase = new Purchase();
            purchase.id = purchases.get(0).id;
            List<DocumentView> intakes = Backend.execute(new DocumentLoader(Intake.class, purchase));
            intakes.stream()
                .filter(i -> !id.equals(i.id))
                .forEach(relatedDocuments::add);
        }

    }

    // Positionen mit Seriennummern werden in einzelne Positionen mit Menge 1 aufgeteilt
    public Intake postProcess() {
        // Works on a clone, so this intake keeps its positions; the clone's list is emptied and
        // rebuilt.
        Intake intake = CloneHelper.clone(this);
        intake.positions.clear();
        for (IntakePosition intakePosition : positions) {
            // Positions with a null or zero quantity are dropped.
            if (intakePosition.qty != null && intakePosition.qty.signum() != 0) {
                IntakePosition position = CloneHelper.clone(intakePosition);
                // Each copied position is reattached to the cloned intake.
                position.intake = intake;
                if (intakePosition.serialNumbers == null) {
                    intake.positions.add(position);
                } else {
                    // The number of new lines follows the serial numbers, not qty. Example: qty 3
                    // with serials A, B and C gives three lines of quantity 1, while qty 3 with
                    // two serials gives only two lines.
                    for (String serialNumber : intakePosition.serialNumbers) {
                        IntakePosition positionSerialNumber = CloneHelper.clone(position);
                        positionSerialNumber.qty = BigDecimal.ONE;
                        ArticleCharge articleCharge = new ArticleCharge();
                        // Each serial number gets its own ArticleCharge for the unpacked article,
                        // keeping any existing charge. This needs purchasePosition and its article
                        // to be set.
                        articleCharge.article = positionSerialNumber.purchasePosition.article.getUnpackedArticle();
                        if (positionSerialNumber.articleCharge != null)
                            articleCharge.charge = positionSerialNumber.articleCharge.charge;
                        articleCharge.serialNumber = serialNumber;
                        positionSerialNumber.articleCharge = articleCharge;
                        intake.positions.add(positionSerialNumber);
                    }
                }
            }
        }
        return intake;
    }
}

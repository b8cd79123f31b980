/*
 * Builds the purchase form in two lines: supplier, email, department, date and status first, then
 * address and target stock. The editor's new-object flag and status decide whether the supplier is
 * editable with its dependencies and whether status is a choice or read-only. indicate moves
 * status validation messages onto the document status element.
 */
package lish.frontend.purchase;

import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.model.admin.Settings;
import lish.model.document.DocumentStatus;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.ValidationMessage;

public class PurchaseForm extends BusinessDocumentForm<Purchase, PurchasePosition> {
    /**
     * These are the statuses offered while a purchase is new or still a draft.
     */
    private static final List<DocumentStatus> STATUS_NEW = List.of(DocumentStatus.draft, DocumentStatus.open, DocumentStatus.closed);

    private final boolean isNew;
    private final Purchase.PurchaseStatus purchaseStatus;
    
    public PurchaseForm(boolean isNew, Purchase.PurchaseStatus purchaseStatus) {
        super(Purchase.$, true);
        this.isNew = isNew;
        this.purchaseStatus = purchaseStatus;
    }

    @Override
    public void buildGroupBaseEditable() {
        FormElementList b = new FormElementList();

        // The supplier can be changed only for new, open or draft purchases; otherwise it is shown
        // as plain text.
        if (isNew || purchaseStatus == Purchase.PurchaseStatus.open || purchaseStatus == Purchase.PurchaseStatus.draft) {
	        personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), p -> personChanged(p));
	        // The supplier is required unless isDirect() is true.
	        Object personNotEmptyFormElement = Form.notEmpty(personFormElement, !isDirect());
	        b.add(personNotEmptyFormElement, 3);
	        b.add(personActions);
            addDependency($.getPerson(), (PersonView person, Purchase purchase) -> person != null ? person.getEmail() : null, $.email);
            // When the person changes, every position with an article is repriced via
            // getPrice(qty, purchase), so prices follow the supplier. Returning the positions
            // marks the list as changed.
            addDependency($.getPerson(), (PersonView person, Purchase purchase) -> {
                if (person != null) {
                    purchase.setPerson(person);
                    purchase.positions.forEach(p -> {
                    	if (p.article != null)
                    		p.price = p.article.getPrice(p.qty, purchase);
                    });
                }
                return purchase.positions;
            }, $.positions);
        } else {
        	b.add(new TextFormElement($.getPerson()), 4);
        }
        
        b.add($.email, 2);
        // The empty strings are layout fillers that keep the columns aligned.
        b.add("", 2);
        // The department is selectable only when more than one department is available.
        if (LisheaneAuthentication.getDepartments().size() > 1) {
            b.add(new CodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
        } else {
        	b.add("");
        }
        b.add("");
        b.add($.date);
        
        addDependencyDate();
        
        b.add(createStatusElement());
        line(b.toArray());

        addressFormElement = new DocumentAddressFormElement($.address);
        List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
        // With exactly one stock there is no empty entry; otherwise "" offers one.
        ComboBoxFormElement<Stock.StockRef> stockFormElement = new ComboBoxFormElement<>($.toStock, stocks, stocks.size() == 1 ? ComboBoxFormElement.NO_NULL_STRING : "");
        line(addressFormElement, addressFormElement, stockFormElement, "", "", "");
    }
    
    @Override
    protected final Object createStatusElement() {
    	// A status choice appears only for new or draft purchases when the setting is not
    	// startDraft. Under proposeNothing it also allows an empty entry.
    	if ((isNew || purchaseStatus == Purchase.PurchaseStatus.draft) && Settings.get().purchaseCreateStatus != Settings.DocumentCreateStatus.startDraft) {
	    	String nullString = Settings.get().purchaseCreateStatus == Settings.DocumentCreateStatus.proposeNothing ? "" : ComboBoxFormElement.NO_NULL_STRING;
	    	return new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_NEW, nullString);
    	} else {
    		return Form.readonly($.getDocumentStatus());
    	}
    }
    
    @Override
    public boolean indicate(List<ValidationMessage> validationMessages) {
    	// Messages keyed on the raw status property are re-keyed to documentStatus, so they appear
    	// on the status element.
    	validationMessages = validationMessages.stream().map(m -> { if (m.getKey() == Keys.getProperty($.status)) {
    		return new ValidationMessage($.getDocumentStatus(), m.getFormattedText());
    		} else return m;
    		}).toList();
        return super.indicate(validationMessages);
    }
}

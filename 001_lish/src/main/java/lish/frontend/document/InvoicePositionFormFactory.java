/*
 * Builds the form for each invoice position row, and the invoice form's new-invoice type decides
 * which quantity columns appear. Article rows get a fixed column layout assembled through
 * ArticleRow. Every other position type is handed to fillNonArticleRow. The enclosing InvoiceForm
 * does two jobs: its updatePositions method goes to the superclass, and it is asked for the
 * invoice type while each row is built.
 */
package lish.frontend.document;

import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.MoneyFormElement;
import lish.model.document.BusinessPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.TextFormElement;

public class InvoicePositionFormFactory extends PositionFormFactory<Invoice, InvoicePosition> {
    
    /**
     * The owning invoice form, asked through getNewInvoiceType which quantity elements to build;
     * inside create it is shadowed by the local Form variable of the same name.
     */
    private final InvoiceForm form;
    
    public InvoicePositionFormFactory(InvoiceForm form, InvoicePosition position) {
        // The invoice form's updatePositions method reference is handed to the superclass together
        // with the position.
        super(form::updatePositions, position, false);
        this.form = form;
    }

    @Override
    public Form<InvoicePosition> create(InvoicePosition rowPosition, int row, boolean editable) {
        // From here on, form means this row's Form, so any code in this method that needs the
        // invoice form must write this.form.
        Form<InvoicePosition> form = createForm(editable);

        Invoice invoice = rowPosition.getDocument();
        // The position-text element is created before the type check because both the article
        // layout and fillNonArticleRow take it as their first cell.
        Object posFormElement = $.getPositionText();
        if (rowPosition.type == BusinessPosition.PositionType.article) {
            // Only article rows set ignoreCaption, computed per row and position.
            form.setIgnoreCaption(ignoreCaption(rowPosition, row));
            Object articleFormElement = new TextFormElement($.article.number);
            Object textFormElement = createTextFormElement();
            // The sale, delivered and invoiced elements can be null: sale is always null, and
            // delivered and invoiced are built only for the sale invoice type, so a delivery
            // invoice passes three nulls here.
            Object qtySaleFormElement = createQtySaleFormElement(rowPosition);
            Object qtyDeliveredFormElement = createQtyDeliveredFormElement(rowPosition);
            Object qtyInvoicedFormElement = createQtyInvoicedFormElement(rowPosition);
            Object qtyFormElement = createQtyFormElement(form, rowPosition);
            Object vatFormElement = createVatFormElement(invoice, rowPosition);
            Object displayPrice = createDisplayPriceFormElement(row, rowPosition);
            Object displayValue = new MoneyFormElement($.getDisplayValue(), false);
            ArticleRow formElements = new ArticleRow(posFormElement, articleFormElement, textFormElement, form.columns);
            // Elements are added in a fixed order: sale, delivered and invoiced quantities, the
            // quantity, an empty filler, then vat, price and value.
            formElements.add(qtySaleFormElement, 2);
            formElements.add(qtyDeliveredFormElement, 1);
            formElements.add(qtyInvoicedFormElement, 1);
            formElements.add(qtyFormElement, 2);
            // The empty string fills a slot between the quantity and the vat, price and value
            // cells.
            formElements.add("", 1);
            formElements.add(vatFormElement, displayPrice, displayValue);
            form.line(formElements.toArray());
        } else {
            // Any position type other than article takes this path, with the editable flag passed
            // through.
            fillNonArticleRow(form, posFormElement, rowPosition, row, editable);
        }
        return form;
    }
    
    @Override
    protected Object createQtyFormElement(Form<InvoicePosition> form, InvoicePosition rowPosition) {
        Object qty;
        // The invoice type comes from the invoice form, not from the row Form parameter. A
        // delivery invoice shows qty as read-only text. A regular invoice gets an editable decimal
        // field captioned "Verrechnen", and its component's CSS class is set to null.
        if (this.form.getNewInvoiceType() == InvoiceForm.NewInvoiceType.delivery) {
            qty = new TextFormElement($.qty);
        } else {
            // regular invoice
            qty = new BigDecimalFormElement($.qty, true) {
                @Override
                public String getCaption() {
                    return "Verrechnen";
                }
            };
            LisheaneFrontend.setCssClass(((BigDecimalFormElement) qty).getComponent(), null);
        }
        return qty;
    }    

    @Override
    protected Object createAvailableQtyElement(Form<InvoicePosition> form, InvoicePosition position) {
        // Invoice rows have no available-quantity element, so this returns null.
        return null;
    }

    protected Object createQtySaleFormElement(InvoicePosition rowPosition) {
        // Returns null for every invoice type.
        return null;
    }

    protected Object createQtyDeliveredFormElement(InvoicePosition rowPosition) {
        // Only the sale invoice type shows delivered and invoiced quantities, each built by the
        // inherited createQtyFormElement overload that takes a property key.
        if (form.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
            return createQtyFormElement($.qtyDelivered);
        } else {
            return null;
        }
    }

    protected Object createQtyInvoicedFormElement(InvoicePosition rowPosition) {
        if (form.getNewInvoiceType() == InvoiceForm.NewInvoiceType.sale) {
            return createQtyFormElement($.qtyInvoiced);
        } else {
            return null;
        }
    }
    
    @Override
    protected Object createDisplayPriceFormElement(int row, InvoicePosition position) {
        // The price is shown as plain text, whatever the row.
        return new TextFormElement($.price);
    }

}

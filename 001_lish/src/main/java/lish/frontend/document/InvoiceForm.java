/*
 * Builds the invoice form on top of BusinessDocumentForm: person, email and address lines, a
 * positions table and the inherited totals plus a payment group. The editable flag chooses between
 * an editable position factory bound to this form and a read-only one. Position options and
 * editable total lines are switched off. newInvoiceType is only stored and exposed to callers such
 * as the position factory.
 */
package lish.frontend.document;

import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.finance.Account;
import lish.model.finance.Discount;
import lish.model.sale.Invoice;
import lish.model.sale.InvoicePosition;

import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.IntegerFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.resources.Resources;

public class InvoiceForm extends BusinessDocumentForm<Invoice, InvoicePosition> {

    public enum NewInvoiceType {
        sale,
        delivery
    }

    private final NewInvoiceType newInvoiceType;

    public InvoiceForm(NewInvoiceType newInvoiceType) {
        super(Invoice.$, true);
        this.newInvoiceType = newInvoiceType;
    }

    @Override
    public void buildGroupBaseEditable() {
        // Each line is padded to twelve cells: 3 + 9, 3 + 9 and 4 + 8, so the fields stay at the
        // left.
        FormElementList b = new FormElementList();
        b.add(new TextFormElement($.getPerson()), 3);
        b.add("", 9);
        line(b.toArray());

        b = new FormElementList();
        b.add($.email, 3);
        b.add("", 9);
        line(b.toArray());

        b = new FormElementList();
        b.add(new DocumentAddressFormElement($.address, true), 4);
        b.add("", 8);
        line(b.toArray());
    }

    @Override
    protected void buildGroupPositions() {
        // Both branches assign positionsFormElement, which other code may use to reach the table.
        // Only the editable factory receives this form.
        if (editable) {
            PositionFormFactory<Invoice, InvoicePosition> positionFormFactory = new InvoicePositionFormFactory(this, $.getPositionKeys());
            positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, editable);
            line(positionsFormElement);
        } else {
            // The read-only factory gets the position keys, the isDirect() flag and true.
            ReadOnlyPositionFormFactory<Invoice, InvoicePosition> positionFormFactory = new ReadOnlyPositionFormFactory<>($.getPositionKeys(), isDirect(), true);
            positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, editable);
            line(positionsFormElement);
        }
    }

    @Override
    protected boolean showPositionOptions() {
        return false;
    }

    @Override
    protected boolean totalLinesEditable() {
        return false;
    }

    public NewInvoiceType getNewInvoiceType() {
        return newInvoiceType;
    }

    @Override
    protected void buildTotals() {
        // The inherited totals are built first, then the payment fields in their own group.
        super.buildTotals();

        group("payment");
        LisheaneForm.LisheaneCodeFormElement<Discount> discount = new LisheaneForm.LisheaneCodeFormElement<>($.discount, ComboBoxFormElement.NO_NULL_STRING);
        IntegerFormElement paymentInDays = new IntegerFormElement($.getPaymentInDays(), true);
        ComboBoxFormElement<Account> account = new ComboBoxFormElement<>($.account, Account.get().liquide());

        // The placeholder text comes from the resource key paymentInDays.placeHolder.
        LisheaneFrontend.setPlaceHolder(paymentInDays.getComponent(), Resources.getString("paymentInDays.placeHolder"));

        // Eight empty cells push payment days and discount to the right of a twelve-cell line;
        // discount is listed three times so it covers the last three cells.
        line("", "", "", "", "", "", "", "", paymentInDays, discount, discount, discount);
        line("", "", account);
    }
}

/*
 * Lays out the header of the sale editor, with a layout fixed by the sale type, status and
 * invoiced value passed to the constructor. buildGroupBaseEditable builds three lines: customer,
 * delivery selection, department, date and status; then email, delivery date and time, stock and
 * payment type; then the addresses. createStatusElement decides which document statuses can be
 * picked, and buildTotals adds payment days, discount and account. Dependencies copy defaults from
 * the chosen person into payment type, tariff, email and payment days, and derive the account
 * selection from the chosen payment type.
 */
package lish.frontend.sale;

import static org.minimalj.frontend.form.element.ComboBoxFormElement.NO_NULL_STRING;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import lish.LisheaneAuthentication;
import lish.frontend.document.BusinessDocumentForm;
import lish.frontend.document.DocumentAddressFormElement;
import lish.frontend.document.PersonFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LisheaneForm.LisheaneCodeFormElement;
import lish.frontend.util.LisheaneFrontend;
import lish.frontend.util.StockFormElement;
import lish.model.admin.Settings;
import lish.model.admin.Settings.DocumentCreateStatus;
import lish.model.document.DocumentStatus;
import lish.model.finance.Discount;
import lish.model.sale.Sale;
import lish.model.sale.Sale.SaleStatus;
import lish.model.sale.Sale.SaleType;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.CodeFormElement;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.IntegerFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class SaleForm extends BusinessDocumentForm<Sale, SalePosition> {
	
	/**
	 * Status choices: STATUS_NEW for new or draft delivery sales, STATUS_NEW_SERVICE for new or
	 * draft service sales, STATUS_SERVICE for later service sales, STATUS_PROJECT for later
	 * project sales.
	 */
	private static final List<DocumentStatus> STATUS_NEW = List.of(DocumentStatus.draft, DocumentStatus.open);
	private static final List<DocumentStatus> STATUS_NEW_SERVICE = List.of(DocumentStatus.draft, DocumentStatus.open, DocumentStatus.processing, DocumentStatus.closed);
	private static final List<DocumentStatus> STATUS_SERVICE = List.of(DocumentStatus.open, DocumentStatus.processing, DocumentStatus.closed);
	private static final List<DocumentStatus> STATUS_PROJECT = List.of(DocumentStatus.open, DocumentStatus.closed);

	/**
	 * Captured once at construction; the form does not follow later changes to these values.
	 */
	private final boolean isNew;
	private final SaleType saleType;
	private final SaleStatus saleStatus;
	private final BigDecimal valueInvoiced;
	private final Runnable updateQtyAvailable;

	public SaleForm(boolean isNew, SaleType saleType, SaleStatus saleStatus, BigDecimal valueInvoiced, Runnable updateQtyAvailable) {
		super(Sale.$, true);
		this.isNew = isNew;
		this.saleType = Objects.requireNonNull(saleType);
		this.saleStatus = saleStatus;
		this.valueInvoiced = valueInvoiced;
		this.updateQtyAvailable = updateQtyAvailable;
	}
	
	@Override
	protected boolean isDirect() {
		return saleType == SaleType.direct;
	}

	@Override
	public void buildGroupBaseEditable() {
		FormElementList elements = new FormElementList();
		// The header can be edited for new, open or draft sales; otherwise the customer is shown
		// as text and department and date are read-only.
		boolean changeable = this.isNew || this.saleStatus == SaleStatus.open || this.saleStatus == SaleStatus.draft;
		if (changeable) {
			this.personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), person -> { personChanged(person); });
			// A customer is required except for direct sales.
			final Object personNotEmptyFormElement = Form.notEmpty(this.personFormElement, isDirect() ? false : true);
			elements.add(personNotEmptyFormElement, 3);
			elements.add(this.personActions);
			// The person's payment type, tariff and payment days replace the sale's values only
			// when present; email becomes null when no person is chosen.
			addDependency($.getPerson(), (personView, sale) -> { return personView != null && personView.paymentType != null ? personView.paymentType : sale.paymentType; }, $.paymentType);
			addDependency($.getPerson(), (personView, sale) -> { return personView != null ? personView.tariff : sale.tariff; }, $.tariff);
			addDependency($.getPerson(), (personView, sale) -> { return personView != null ? personView.getEmail() : null; }, $.email);
			addDependency($.getPerson(), (personView, sale) -> { return personView != null ? personView.getPaymentInDays() : sale.paymentInDays; }, $.paymentInDays);
		} else {
			elements.add(new TextFormElement($.getPerson()), 4);
		}
		SelectionFormElement<Object> deliverySelectionFormElement = new SelectionFormElement($.getDeliverySelection());
		elements.add(deliverySelectionFormElement, 2);
		elements.add("", 2);
		// Direct sales get no status element below, so this blank fills its slot.
		if (isDirect()) {
			elements.add("");
		}
		if (changeable) {
			// The department chooser appears only when there is more than one department;
			// otherwise a blank keeps the columns in place.
			if (LisheaneAuthentication.getDepartments().size() > 1) {
				elements.add(new CodeFormElement($.department, NO_NULL_STRING));
			} else {
				elements.add("");
			}
			elements.add("");
			elements.add($.date);
			addDependencyDate();
		} else {
			elements.add((LisheaneAuthentication.getDepartments().size() > 1) ? Form.readonly($.department) : "");
			elements.add("");
			elements.add(Form.readonly($.date));
		}
		if (!isDirect()) {
			elements.add(createStatusElement());
		}
		line(elements.toArray());
		elements = new FormElementList();
		elements.add($.email, 4);
		// The size after the email is recorded so the loop below can pad the delivery date, time
		// and stock slots with blanks to a fixed width.
		int elementCountBeforeDelivery = elements.size();
		if (saleType == SaleType.delivery) {
			elements.add($.delivery.date);
			if (Boolean.TRUE.equals(Settings.get().deliveryDateWithTime)) {
				elements.add($.delivery.time);
			}
			// Delivery fields follow the delivery picked in the delivery selection.
			addDependency($.getDeliverySelection(), $.delivery);
		}
		// A stock chooser appears only for delivery or direct sales when more than one stock is
		// available, and it calls updateQtyAvailable on change.
		if ((saleType == SaleType.delivery || saleType == SaleType.direct) && Stock.moreThanOneAvailable()) {
			elements.add(new StockFormElement($.delivery.fromStock, updateQtyAvailable), 2);
		}
		while (elements.size() < elementCountBeforeDelivery + 4) {
			elements.add("");
		}
		if (saleType != SaleType.project) {
			// Payment type can be chosen only while nothing is invoiced. Choosing one replaces the
			// account selection; afterwards the invoiced value is shown read-only.
			if (EmptyObjects.isEmpty(this.valueInvoiced)) {
				// Verkauf: Zahlungsart
				SelectionFormElement<Object> paymentTypeFormElement = new SelectionFormElement($.getPaymentTypeSelection(), NO_NULL_STRING);
				elements.add(paymentTypeFormElement, 4);
				addDependency($.getPaymentTypeSelection(), (paymentTypeSelection, sale) -> {
					return Sale.getAccountSelection(paymentTypeSelection.selectedValue.paymentType());
				}, $.account);
			} else {
				elements.add("", 3);
				elements.add(Form.readonly($.valueInvoiced));
			}
		} else {
			elements.add("", 4);
		}
		line(elements.toArray());

		elements = new FormElementList();
		this.addressFormElement = new DocumentAddressFormElement($.address);
		// The customer address is required only for non-direct sales, and only when the setting
		// asks for it.
		boolean addressNotEmpty = saleType != SaleType.direct && Settings.get().saleCustomerAddressNotEmpty;
		this.addressFormElement.setAddressNotEmpty(addressNotEmpty);
		elements.add(Form.notEmpty(this.addressFormElement, addressNotEmpty));
		if (saleType == SaleType.delivery) {
			// The delivery address is a subclass only to give it its own caption.
			delAddressFormElement = new DocumentAddressFormElement($.delivery.address, true) {
				@Override
				public String getCaption() {
					return Resources.getString("Sale.deliveryAddress");
				}
			};
			elements.add(delAddressFormElement);
		} else {
			elements.add("");
		}
		// The invoice address appears only for non-direct sales with nothing invoiced.
		if (saleType != SaleType.direct && EmptyObjects.isEmpty(this.valueInvoiced)) {
			invAddressFormElement = new DocumentAddressFormElement($.invAddress, true);
			elements.add(invAddressFormElement);
		} else {
			elements.add("");
		}
		line(elements.toArray());
	}

	@Override
	protected Object createStatusElement() {
		// Closed sales show the status as plain text.
		if (this.saleStatus == SaleStatus.closed) {
			return new TextFormElement($.getDocumentStatus());
		} else {
			if (isNew || this.saleStatus == SaleStatus.draft) {
				// Under startDraft no choice is offered. With proposeNothing an empty entry is
				// shown, but the element is marked not empty, so a status must be picked.
				if (Settings.get().saleCreateStatus != DocumentCreateStatus.startDraft) {
					boolean includeEmptyString = Settings.get().saleCreateStatus == DocumentCreateStatus.proposeNothing;
					String nullString = includeEmptyString ? "" : NO_NULL_STRING;

					ComboBoxFormElement<DocumentStatus> comboBoxFormElement = null;
					if (saleType == SaleType.service) {
						comboBoxFormElement = new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_NEW_SERVICE, nullString);
					} else if (saleType == SaleType.delivery) {
						comboBoxFormElement = new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_NEW, nullString);
					}
					if (comboBoxFormElement != null) {
						return includeEmptyString ? Form.notEmpty(comboBoxFormElement) : comboBoxFormElement;
					}
				}
			} else {
				if (saleType == SaleType.service) {
					return new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_SERVICE, NO_NULL_STRING);
				} else if (saleType == SaleType.project) {
					return new ComboBoxFormElement<>($.getDocumentStatus(), STATUS_PROJECT, NO_NULL_STRING);
				}
			}
			// Reached by new or draft sales of other types or under startDraft, and by later sales
			// that are neither service nor project; all of them get a read-only status.
			return Form.readonly($.getDocumentStatus());
		}
	}

	@Override
	protected void buildTotals() {
		super.buildTotals();

		group("payment");
		final LisheaneCodeFormElement<Discount> discount = new LisheaneCodeFormElement<>($.discount, NO_NULL_STRING);
		final IntegerFormElement paymentInDays = new IntegerFormElement($.paymentInDays, true);
		LisheaneFrontend.setPlaceHolder(paymentInDays.getComponent(), Resources.getString("paymentInDays.placeHolder"));
		// The line has twelve entries: eight blanks, payment days, and the discount repeated in
		// the last three.
		line("", "", "", "", "", "", "", "", paymentInDays, discount, discount, discount);
		
		if (saleType != SaleType.project && EmptyObjects.isEmpty(this.valueInvoiced)) {
			// The account appears under the same condition as the payment type choice in the
			// header.
			line("", "", $.account);
		}
	}

}

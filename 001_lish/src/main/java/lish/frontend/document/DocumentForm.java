/*
 * Form for documents that builds its layout lazily, on the first call to getContent or
 * getProperties. buildForm runs the group builders in a fixed order and sets built, after which
 * assertNotBuilt refuses a second build. Editable forms show a person picker, a create or edit
 * action for the person, and a required address. Read-only forms show type-specific fields and the
 * related files and documents. Every person change goes through personChanged, which updates the
 * address elements and switches the action. DocumentPersonEditAction opens a PersonEditor and
 * hands its result back through newPerson.
 */
package lish.frontend.document;

import java.util.Collection;

import lish.LisheaneAuthentication;
import lish.backend.common.NextNumberTransaction;
import lish.frontend.address.AddressReadOnlyFormElement;
import lish.frontend.finance.FinancialDocument;
import lish.frontend.person.PersonEditor;
import lish.frontend.person.PersonForm;
import lish.frontend.sale.ActionsFormElement;
import lish.frontend.util.FormElementList;
import lish.frontend.util.LinkFormElement;
import lish.frontend.util.LisheaneForm;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Property;

public class DocumentForm<DOCUMENT extends Document<DOCUMENT, POS>, POS extends DocumentPosition<POS, DOCUMENT>> extends LisheaneForm<DOCUMENT> {

	protected final DOCUMENT $;
	/**
	 * Object currently shown, set by setObject. The person action and the related-table suppliers
	 * read it when they run, not when they are built.
	 */
	protected DOCUMENT document;

	protected PersonFormElement personFormElement;
	private final Action personEditAction;
	private final Action personCreateAction;
	/**
	 * Holds one action at a time; personChanged swaps between create and edit.
	 */
	protected final ActionsFormElement personActions;

	protected DocumentAddressFormElement addressFormElement;
	protected DocumentAddressFormElement delAddressFormElement;
	protected DocumentAddressFormElement invAddressFormElement;

	/**
	 * Set by buildForm so the layout is built once and is not changed afterwards.
	 */
	private boolean built = false;

	public DocumentForm(final DOCUMENT keys, boolean editable) {
		this(keys, editable, 20);
	}

	public DocumentForm(final DOCUMENT keys, boolean editable, int columnWidth) {
		super(editable, 24, columnWidth);
		this.$ = keys;

		this.personEditAction = new DocumentPersonEditAction(true);
		this.personCreateAction = new DocumentPersonEditAction(false);
		this.personActions = new ActionsFormElement(personCreateAction);
	}

	@Override
	public void setObject(DOCUMENT document) {
		// personChanged runs before super.setObject so the address elements and the person action
		// already match the new document. The address elements are null until the form is built,
		// which is why personChanged checks them for null.
		this.document = document;
		personChanged(document.getPerson());
		super.setObject(document);
	}

	private void assertNotBuilt() {
		if (this.built) {
			throw new IllegalStateException("Form cannot be changed");
		}
	}

	@Override
	public Frontend.FormContent getContent() {
		// Builds the form on first access; getProperties does the same, so either call can come
		// first.
		if (!this.built) buildForm();
		return super.getContent();
	}

	@Override
	public Collection<Property> getProperties() {
		if (!this.built) buildForm();
		return super.getProperties();
	}

	/**
	 * The subject group is added only when the form is editable. The other groups always appear in
	 * this order, and each subclass hook may add nothing.
	 */
	protected void buildForm() {
		assertNotBuilt();

		buildGroupBase();
		if (editable) buildGroupSubject();
		buildGroupPositionOptions();
		buildGroupPositions();
		buildTotals();
		buildRelatedDocuments();

		this.built = true;
	}

	public void buildGroupBase() {
		group("base");
		if (editable) {
			buildGroupBaseEditable();
		} else {
			buildGroupBaseReadOnly();
		}
	}

	protected void buildGroupBaseEditable() {
		FormElementList b = new FormElementList();

		// The callback fires when the user picks a person, keeping the address elements and the
		// action in step with the picker.
		personFormElement = new PersonFormElement($.getPerson(), $.getPersonCriteria(), d -> personChanged((PersonView) d));
		b.add(personFormElement, 3);
		b.add(personActions);

		// When the person changes, the email is copied from the chosen person, or set to null if
		// the person is cleared.
		addDependency($.getPerson(), (d1, d2) -> d1 != null ? ((PersonView) d1).getEmail(): null, $.email);

		if ($ instanceof BusinessDocument) {
			BusinessDocument<?,?> businessDocument = (BusinessDocument<?,?>) $;
			// The tariff follows the chosen person; if the person is cleared, the document keeps
			// its own tariff instead of losing it.
			addDependency(businessDocument.getPerson(), (d1, d2) -> d1 != null ? ((PersonView) d1).tariff : ((BusinessDocument) d2).tariff, businessDocument.tariff);
		}

		b.add("", 4);
		// The department chooser appears only with more than one department; otherwise an empty
		// cell keeps the columns aligned.
		if (LisheaneAuthentication.getDepartments().size() > 1) {
			b.add(new LisheaneCodeFormElement($.department, ComboBoxFormElement.NO_NULL_STRING));
		} else {
			b.add("");
		}
		b.add("");
		b.add($.date);
		b.add(createStatusElement());
		line(b.toArray());

		b = new FormElementList();
		b.add($.email, 4);
		b.add("", 8);
		line(b.toArray());

		b = new FormElementList();
		addressFormElement = new DocumentAddressFormElement($.address);
		// Wrapping the element in notEmpty marks the address as required on the editable form.
		b.add(Form.notEmpty(addressFormElement));
		b.add("", 2);
		line(b.toArray());
	}

	/**
	 * Hook that subclasses may override to supply a different status element; by default it is the
	 * plain status property.
	 */
	protected Object createStatusElement() {
		return $.getDocumentStatus();
	}

	public final void buildGroupBaseReadOnly() {
		FormElementList b = new FormElementList();
		b.add(new LinkFormElement($.getPerson(), $.getPersonCriteria()), 4);
		b.add("");
		if ($ instanceof BusinessDocument) {
			BusinessDocument<?,?> businessDocument = (BusinessDocument<?,?>) $;
			b.add(businessDocument.yourReference);
			b.add(businessDocument.ourReference);
		} else {
			b.add("", 2);		
		}
		// Empty cells pad each row to the same width, so date and status land in the same columns
		// for every document type.
		b.add(LisheaneAuthentication.getDepartments().size() > 1 ? $.department : "", 2);
		// Invoices show both date and dueDate; other types put a blank cell first, so the date
		// still ends up just before the status.
		if ($ instanceof Invoice) {
			Invoice invoice = (Invoice) $;
			b.add($.date);
			b.add(invoice.dueDate);
		} else {
			b.add("");
			b.add($.date);
		}
		b.add(createStatusElement());
		line(b.toArray());

		// The second row depends on the type: sales show payment and invoiced or paid values,
		// intakes show the target stock, and financial documents show value, paid and open
		// amounts.
		b = new FormElementList();
		b.add($.email, 4);
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			b.add("", 4);
			b.add(sale.paymentType, 1);
			b.add(sale.paymentInDays, 1);
			b.add(money(sale.valueInvoiced), 1);
			b.add(money(sale.valuePaid), 1);
		} else if ($ instanceof Delivery) {
			b.add("", 5);
			b.add("", 3);
		} else if ($ instanceof Intake) {
			Intake intake = (Intake) $;
			b.add("", 3);
			b.add(intake.toStock, 3);
			b.add("", 2);
		} else if ($ instanceof FinancialDocument) {
			FinancialDocument<?, ?> financialDocument = (FinancialDocument<?, ?>) $;
			b.add("", 5);
			b.add(money(financialDocument.value), 1);
			b.add(money(financialDocument.valuePaid), 1);
			b.add(money(financialDocument.getValueOpen()), 1);
		} else {
			b.add("", 8);
		}
		line(b.toArray());

		b = new FormElementList();
		// Sales show the main, delivery and invoice addresses side by side; other types pad with
		// blank cells.
		b.add(new AddressReadOnlyFormElement($.getAddressDisplay()), 2);
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			AddressReadOnlyFormElement deliveryAddress = new AddressReadOnlyFormElement(sale.getDeliveryAddress());
			b.add(deliveryAddress, 2);
			b.add(new AddressReadOnlyFormElement(sale.invAddress), 2);
		} else {
			b.add("", 4);
		}
		b.add($ instanceof Delivery ? ((Delivery) $).fromStock : "", 2);
		b.add($.note, 4);
		line(b.toArray());
	}
	
	protected void buildGroupSubject() {
		group("subject");
		line("", "", $.note);
	}

	protected void buildGroupPositionOptions() {
	}

	protected void buildGroupPositions() {
		group("positions");
	}

	protected void buildTotals() {
	}

	protected void buildGroupFooter() {
		if ($ instanceof Document.DocumentWithTexts) {
			Document.DocumentWithTexts documentWithTexts = (Document.DocumentWithTexts) $;
			group("footer");
			String footer = documentWithTexts.getDocumentTexts().footer;
			// An editable form gets a string input for the footer text, while a read-only form
			// shows it as plain text.
			line((editable ? new StringFormElement(footer, 3) : new TextFormElement(footer)), "");
		}
	}

	/**
	 * Related files and documents appear only on the read-only form. The suppliers dereference
	 * document lazily, so they show the object set last.
	 */
	protected void buildRelatedDocuments() {
		if (!editable) {
			setIgnoreCaption(true);
			group("relatedDocuments");

			RelatedFilesTableFormFactory relatedFilesTableFormFactory = new RelatedFilesTableFormFactory(null, () -> document.relatedFiles);
			line(new TableFormElement($.getRelatedFiles(), relatedFilesTableFormFactory, false));

			RelatedDocumentTableFormFactory relatedDocumentTableFormFactory = new RelatedDocumentTableFormFactory(null, () -> document.relatedDocuments);
			line(new TableFormElement($.getRelatedDocuments(), relatedDocumentTableFormFactory, false));
		}

	}

	/**
	 * Presets a new person: the country comes from the settings, and the person is marked as a
	 * customer only for CUSTOMER criteria, otherwise as a supplier. Purchases and bills mark the
	 * person as a company.
	 */
	protected void init(Person person) {
		person.address.country = Settings.get().country;
		if ($.getPersonCriteria() == Person.CUSTOMER) {
			person.isCustomer = true;
		} else {
			person.isSupplier = true;
		}
		if ($ instanceof Purchase) {
			person.isCompany = true;
		} else if ($ instanceof Bill) {
			person.isCompany = true;
		}
	}

	/**
	 * Puts the person saved by the editor into the picker, then runs the same update path a manual
	 * selection would.
	 */
	protected void newPerson(Person person) {
		personFormElement.setPerson(person);
		personChanged(person);
	}

	protected void personChanged(PersonView personView) {
		personChanged(ViewUtils.viewed(personView));
	}

	protected void personChanged(Person person) {
		if (addressFormElement != null) {
			addressFormElement.setPerson(person);
		}

		if (delAddressFormElement != null) {
			delAddressFormElement.setPerson(person);
		}
		if (invAddressFormElement != null) {
			invAddressFormElement.setPerson(person);
		}

		if (person == null) {
			personActions.setAction(personCreateAction);
		} else {
			personActions.setAction(personEditAction);
		}
	}
	
	public class DocumentPersonEditAction extends Action {
		
		private final boolean isEdit;
		
		public DocumentPersonEditAction(boolean isEdit) {
			this.isEdit = isEdit;
		}
		
		protected String getResourceName() {
			return isEdit ? "DocumentPersonEditAction" : "DocumentPersonCreateAction";
		}		

		@Override
		public String getDescription() {
			if ($.getPersonCriteria() == Person.CUSTOMER) {
				return isEdit ? "Den aktuell ausgew\u00e4hlten Kunden bearbeiten" : "Einen neuen Kunden erfassen";
			} else if ($.getPersonCriteria() == Person.SUPPLIER) {
				return isEdit ? "Den aktuell ausgew\u00e4hlten Lieferanten bearbeiten" : "Einen neuen Lieferanten erfassen";
			} else {
				return null;
			}
		}		

		@Override
		public void run() {
			// With no person, a new one gets the next person number and the presets from init. For
			// a Sale, an address is required when the saleCustomerAddressNotEmpty setting is on or
			// the sale type is delivery. For a Bill, an address is required unless it is paid.
			// Either way, the form type follows that choice. With a person set, the current person
			// is opened for editing instead.
			if (document.getPerson() == null) {
				Person person = new Person();
				person.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.person));
				init(person);
				boolean addressNotEmpty = true;
				PersonForm.PersonFormType personFormType = PersonForm.PersonFormType.NEW_PERSON;
				if ($.getPersonCriteria() == Person.CUSTOMER) {
					personFormType = PersonForm.PersonFormType.NEW_CUSTOMER;
				} else if ($.getPersonCriteria() == Person.SUPPLIER) {
					personFormType = PersonForm.PersonFormType.NEW_SUPPLIER;
				}
				
				if (document instanceof Sale) {
					Sale sale = (Sale) document;
					addressNotEmpty = Settings.get().saleCustomerAddressNotEmpty || sale.saleType == Sale.SaleType.delivery;
					personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_CUSTOMER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_CUSTOMER;
					person.isCustomer = true;
				} else if (document instanceof Bill) {
					Bill bill = (Bill) document;
					addressNotEmpty = bill.status != Invoice.InvoiceStatus.paid;
					personFormType = addressNotEmpty ? PersonForm.PersonFormType.NEW_SUPPLIER_WITH_ADDRESS : PersonForm.PersonFormType.NEW_SUPPLIER;
					person.isSupplier = true;
				}
				
				new PersonEditor(person, personFormType).run(DocumentForm.this::newPerson);
			} else {
				new PersonEditor(ViewUtils.viewed(document.getPerson()), PersonForm.PersonFormType.PERSON).run(result -> newPerson(result));
			}
		}
	}

}

/*
 * A form element whose value is an address kept as one line of text, shown read-only in a rendered
 * text area with a lookup menu. update rebuilds that menu with an address editor, the current
 * person's main and named addresses, and for a secondary address an entry that clears it. Each
 * menu choice goes through setAddressLine, which stores the line and fires a change. setPerson
 * must be called when the person changes so the menu lists their addresses and a primary element
 * takes over the person's address.
 */
package lish.frontend.document;

import java.util.List;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.LisheaneFrontend;
import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.admin.Settings;
import lish.model.person.Person;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class DocumentAddressFormElement extends AbstractFormElement<String> {

	/**
	 * When true, an empty value shows the "documentAddress" text and setPerson leaves the value
	 * empty.
	 */
	private final boolean secondaryAddress;
	/**
	 * This is the component handed to the form; update replaces the lookup inside it so the menu
	 * can change after construction.
	 */
	private final Frontend.SwitchComponent switchComponent;
	private final Frontend.Input<String> textField;

	private Person person;
	private String addressLine;
	/**
	 * Only read by the editor's validation.
	 */
	private boolean addressNotEmpty;

	public DocumentAddressFormElement(String key) {
		this(key, false);
	}

	public DocumentAddressFormElement(String key, boolean secondaryAddress) {
		super(key);
		this.secondaryAddress = secondaryAddress;
		
		int maxLength = AnnotationUtil.getSize(getProperty());
		textField = Frontend.getInstance().createAreaField(maxLength, null, listener());
		// The text can only change through the menu actions.
		textField.setEditable(false);
		switchComponent = Frontend.getInstance().createSwitchComponent();
		LisheaneFrontend.setCssClass(textField, "documentAddressFormElement");
		// Builds the initial menu while no person is set.
		update();
		
	}

	@Override
	public FormElementConstraint getConstraint() {
		return new FormElementConstraint(4, 5);
	}

	public void setAddressNotEmpty(boolean addressNotEmpty) {
		this.addressNotEmpty = addressNotEmpty;
	}

	public void setPerson(Person person) {
		this.person = person;
		if (person != null && !secondaryAddress) {
			// A primary address takes over the person's address line; a secondary one is cleared.
			setValue(person.address.toLine());
		} else {
			setValue(null);
		}
		// The menu is rebuilt before listeners are told of the change.
		update();
		fireChange();
	}

	public void setAddressLine(String addressLine) {
		// Does not rebuild the menu, which only depends on the person.
		setValue(addressLine);
		fireChange();
	}

	private void update() {
		ActionGroup actionGroup = new ActionGroup("");
		actionGroup.add(new AddressEditor());
		if (secondaryAddress) {
			actionGroup.add(new DocumentAddressAction());
		}
		if (person != null) {
			if (!person.address.isEmpty()) {
				actionGroup.add(new AddressAction(person.address));
			}
			for (NamedAddress address : person.addresses) {
				actionGroup.add(new AddressAction(address.address));
			}
		}
		Frontend.IComponent lookup = Frontend.getInstance().createLookup(textField, actionGroup);
		switchComponent.show(lookup);
	}

	@Override
	public void setValue(String addressLine) {
		// The raw line is kept for getValue while the text area shows its rendered form.
		this.addressLine = addressLine;
		if (!StringUtils.isEmpty(addressLine)) {
			textField.setValue(Address.of(addressLine).render().toString());
		} else if (secondaryAddress) {
			textField.setValue(Resources.getString("documentAddress"));
		} else {
			textField.setValue(null);
		}
	}

	@Override
	public String getValue() {
		return addressLine;
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}

	private class AddressEditor extends Editor<Address, String> {

		@Override
		protected Address createObject() {
			Address address = new Address();
			// Edits start from the current line, otherwise the person's names and the country from
			// the settings are prefilled.
			if (!StringUtils.isEmpty(DocumentAddressFormElement.this.getValue())) {
				address.fromLine(DocumentAddressFormElement.this.getValue());
			} else {
				if (person != null) {
					address.setNames(person.salutation, person.title, person.firstName, person.getLastName());
				}
				address.country = Settings.get().country;
			}
			return address;
		}

		@Override
		protected Form<Address> createForm() {
			Form<Address> form = new Form<Address>(true, 9, 20) {
				@Override
				public Frontend.FormContent getContent() {
					Frontend.FormContent content = super.getContent();
					LisheaneFrontend.setCssClass(content, "addressForm");
					return content;
				}
			};
			
			form.line(new StringFormElement(Address.$.names, 3));
			form.line(Address.$.street);
			FormElement<String> country = new StringFormElement(Address.$.country, 1);
			LisheaneFrontend.setCssClass(country.getComponent(), "country");
			FormElement<String> zip = new StringFormElement(Address.$.zip, 1);
			LisheaneFrontend.setCssClass(zip.getComponent(), "zip");
			Object city = Address.$.city;
			form.line(country, zip, zip, city, city, city, city, city, city);
			// A change of zip updates the city through cityUpdater.
			form.addDependency(Address.$.zip, AddressObjectFormElement::cityUpdater, Address.$.city);
			return form;
		}

		@Override
		protected void validate(Address address, List<ValidationMessage> validationMessages) {
			// An empty address is rejected only when addressNotEmpty is set, marking the four main
			// fields.
			if (addressNotEmpty && address.isEmpty()) {
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.names));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.street));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.zip));
				validationMessages.add(Validation.createEmptyValidationMessage(Address.$.city));
			}
		}
		
		@Override
		protected String save(Address address) {
			// The editor's result is the address as one line, which finished stores.
			return address.toLine();
		}

		@Override
		protected void finished(String addressLine) {
			setAddressLine(addressLine);
		}

	}

	private class DocumentAddressAction extends Action {
		@Override
		public void run() {
			// A null line makes setValue show the "documentAddress" placeholder.
			setAddressLine(null);
		}
	}
	
	private class AddressAction extends Action {
		private final Address address;

		public AddressAction(Address address) {
			// The menu label is the address rendered as one line.
			super(address.renderAsLine());
			this.address = address;
		}

		@Override
		public void run() {
			setAddressLine(address.toLine());
		}
	}

}

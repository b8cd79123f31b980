package lish.frontend.person;

import java.util.List;

import lish.backend.document.SaveDboTransaction;
import lish.frontend.util.EmailFormat;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;

/**
 * Edits a person or creates a new one in the form type the caller names. The result is the saved
 * person.
 */
public class PersonEditor extends Editor.SimpleEditor<Person> {

	private final Person person;
	private final PersonForm.PersonFormType personFormType;

	public PersonEditor(Person person, PersonForm.PersonFormType personFormType) {
		this.person = person;
		this.personFormType = personFormType;
	}

	@Override
	protected Person createObject() {
		// A copy, so a cancelled edit leaves the caller's person as it was.
		return CloneHelper.clone(person);
	}

	@Override
	protected Form<Person> createForm() {
		return new PersonForm(personFormType, Form.EDITABLE);
	}

	@Override
	protected void validate(Person person, List<ValidationMessage> validationMessages) {
		// Only the WITH_ADDRESS types require street, zip and city. Each empty field gets its own
		// message, so all of them are marked at once.
		if (personFormType.isAddressNotEmpty()) {
			if (StringUtils.isEmpty(person.address.street)) {
				validationMessages.add(Validation.createEmptyValidationMessage(Person.$.address.street));
			}
			if (StringUtils.isEmpty(person.address.zip)) {
				validationMessages.add(Validation.createEmptyValidationMessage(Person.$.address.zip));
			}
			if (StringUtils.isEmpty(person.address.city)) {
				validationMessages.add(Validation.createEmptyValidationMessage(Person.$.address.city));
			}
		}
		// A person may have several addresses, separated by commas.
		if (!StringUtils.isEmpty(person.email) && !EmailFormat.isValid(person.email, true)) {
			validationMessages.add(new ValidationMessage(Person.$.email, "Ungültige E-Mail-Adresse"));
		}
	}

	@Override
	protected Person save(Person person) {
		// The returned person is what the caller's callback receives.
		return Backend.execute(new SaveDboTransaction<>(person));
	}
}

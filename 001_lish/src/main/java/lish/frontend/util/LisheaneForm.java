package lish.frontend.util;

import java.math.BigDecimal;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.util.Codes;

/**
 * Form with the money elements of the application.
 */
public class LisheaneForm<T> extends Form<T> {

	public LisheaneForm() {
		super();
	}

	public LisheaneForm(int columns) {
		super(columns);
	}

	public LisheaneForm(boolean editable, int columns, int columnWidth) {
		super(editable, columns, columnWidth);
	}

	/**
	 * Read-only amount of money.
	 */
	public static MoneyFormElement money(BigDecimal key) {
		return new MoneyFormElement(key, false);
	}

	/**
	 * Read-only amount of money aligned to the right, so it lines up with the inputs of an
	 * editable form (read-only texts are left aligned otherwise).
	 */
	public static MoneyFormElement moneyRight(BigDecimal key) {
		MoneyFormElement element = new MoneyFormElement(key, false);
		// The class is set on the component after creation; the element stays read-only and only
		// its alignment changes.
		LisheaneFrontend.setCssClass(element.getComponent(), LisheaneFrontend.TEXT_ALIGN_RIGHT);
		return element;
	}

	/**
	 * Offers only the active codes, so a deactivated code can't be chosen anymore.
	 */
	public static class LisheaneCodeFormElement<C extends Code> extends ComboBoxFormElement<C> {

		public LisheaneCodeFormElement(C key, String nullText) {
			// The choices are fixed when the element is built, so a code activated later shows
			// only in a new element.
			super(key, activeCodes(key), nullText);
		}

		@SuppressWarnings("unchecked")
		private static <C extends Code> List<C> activeCodes(C key) {
			// The list is read for the runtime class of the key, so the key has to be an instance
			// of the wanted code type.
			List<C> codes = Codes.get((Class<C>) key.getClass());
			// Codes that are not a Dbo have no active flag and are always offered.
			return codes.stream().filter(c -> !(c instanceof Dbo dbo) || dbo.isActive()).toList();
		}
	}

	/**
	 * Amount of money as plain read-only text, aligned to the right.
	 */
	public static class ReadOnlyBigDecimalTextFormElement extends TextFormElement {

		public ReadOnlyBigDecimalTextFormElement(BigDecimal key) {
			super(Keys.getProperty(key), 1);
			LisheaneFrontend.setCssClass(textField, LisheaneFrontend.TEXT_ALIGN_RIGHT);
		}

		@Override
		public void setValue(Object object) {
			// A null value gives null from format and is passed on as it is; any other value has
			// to be a BigDecimal or the cast fails.
			textField.setValue(MoneyFormElement.format((BigDecimal) object));
		}
	}

}

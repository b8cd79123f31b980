/*
 * Edits the application-wide Settings through a clone of Settings.get() and stores it with
 * Backend.save. The three-column form covers base data, units and currencies, sale defaults and,
 * for one application class only, technical keys. Dependencies copy the chosen country and name
 * into the postal address. AddressSettingsEditor reuses object creation and saving but shows only
 * an explanatory text and the address, and it reports a result even when cancelled.
 */
package lish.frontend.admin;

import lish.frontend.address.AddressObjectFormElement;
import lish.frontend.util.CountryFormElement;
import lish.frontend.util.UidFormElement;
import lish.model.address.Address;
import lish.model.admin.Settings;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.util.CloneHelper;

public class SettingsEditor extends Editor.SimpleEditor<Settings> {

	@Override
	protected Settings createObject() {
		Settings settings = Settings.get();
		return CloneHelper.clone(settings);
	}

	@Override
	protected Form<Settings> createForm() {
		Form<Settings> form = new Form<>(3);
		form.group("base");
		
		AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
		// Naming a key twice lets its field cover two of the three columns.
		form.line(Settings.$.name, Settings.$.name, new CountryFormElement(Settings.$.country));
		form.line(address, address, Settings.$.language);
		form.line(Settings.$.email, Settings.$.email, new UidFormElement(Settings.$.uid));

		form.group("basics");
		form.line(Form.readonly(Settings.$.currency), new StringFormElement(Settings.$.activeCurrencies, 1));
		form.line(Form.noNull(Settings.$.dimensionUnit), new StringFormElement(Settings.$.activeUnits, 1));
		form.line(Settings.$.barcodeNotEmpty, Settings.$.emailNotEmpty);

		form.group("sale");
		form.line(Form.noNull(Settings.$.defaultVatType), Form.noNull(Settings.$.centRounding), Form.noNull(Settings.$.rounding));
		form.line(Settings.$.saleCustomerAddressNotEmpty, Settings.$.salePositionArticleNotEmpty, Settings.$.deliveryDateWithTime);
		form.line(Form.noNull(Settings.$.saleCreateStatus), new EnumFormElement(Settings.$.purchaseCreateStatus, false), "");
		
		// The technical group appears only when the running Application's simple class name is
		// exactly Lish.
		if (Application.getInstance().getClass().getSimpleName().equals("Lish")) {
			form.group("technical");
			form.line(Settings.$.geminiApiKey, Settings.$.geminiApiKey, "");
		}

		
		// Each country change is written into postal, and postal is returned as the new value so
		// the address field shows the updated country.
		form.addDependency(Settings.$.country, (country, object) -> {
			object.postal.country = country;
			return object.postal;
		}, Settings.$.postal);
		// Likewise the name is copied into postal.names, overwriting whatever names the address
		// had.
		form.addDependency(Settings.$.name, (name, object) -> {
			object.postal.names = name;
			return object.postal;
		}, Settings.$.postal);

		return form;
	}

	@Override
	protected Settings save(Settings settings) {
		return Backend.save(settings);
	}

	public static class AddressSettingsEditor extends SettingsEditor {
		@Override
		protected Form<Settings> createForm() {
			Form<Settings> form = new Form<>(2);
			form.setIgnoreCaption(true);
			form.line("""
					Für Ihre Belege sollten Sie eine gültige Adresse hinterlegen.
					Diese erscheint später auf allen Drucksachen.
					Die Adresse kann jederzeit unter "Einstellungen" geändert werden.
					(Es geht hier um Ihre eigene Firma, nicht um einen Kunden oder Lieferanten)""");
			// Captions come back on after the text, so the address element gets its label again.
			form.setIgnoreCaption(false);
			AddressObjectFormElement address = new AddressObjectFormElement(Settings.$.postal);
			form.line(address);
			return form;
		}

		@Override
		protected void cancel() {
			super.cancel();
			// After the normal cancel, finished is called with the current object, so the caller's
			// listener runs whether the user saves or cancels.
			finished(getObject());
		}
	}
}

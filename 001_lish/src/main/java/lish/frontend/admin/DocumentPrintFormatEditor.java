/*
 * Edits the one print format record, which is stored under the id of the current Settings.
 * createObject reads that record or starts a new one, and the form edits a clone of what the
 * backend returned. The form groups the font, margin, recipient, logo and footer fields. save
 * either inserts a new record under the Settings id or saves the existing one.
 */
package lish.frontend.admin;

import java.util.List;

import lish.frontend.util.LisheaneFrontend;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.EnumFormElement;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.model.EnumUtils;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class DocumentPrintFormatEditor extends Editor.SimpleEditor<DocumentPrintFormat> {
	
	@Override
	protected DocumentPrintFormat createObject() {
		// Returns null until a print format has been saved once, which selects the new-object
		// branch below.
		DocumentPrintFormat documentPrintFormat = Backend.read(DocumentPrintFormat.class, Settings.get().id);
		if (documentPrintFormat == null) {
			documentPrintFormat = new DocumentPrintFormat();
		} else {
			documentPrintFormat = CloneHelper.clone(documentPrintFormat);
		}
		return documentPrintFormat;
	}
	
	@Override
	protected Form<DocumentPrintFormat> createForm() {
		Form<DocumentPrintFormat> form = new Form<>(2);
		
		form.group("font");
		form.line(DocumentPrintFormat.$.fontSize, DocumentPrintFormat.$.fontSizeHeaders);
		form.line(DocumentPrintFormat.$.fontSizeRecipient, DocumentPrintFormat.$.fontSizeSender);

		form.group("margin");
		form.line(DocumentPrintFormat.$.marginTop, DocumentPrintFormat.$.marginBottom);
		form.line(DocumentPrintFormat.$.marginLeft, DocumentPrintFormat.$.marginRight);
		
		form.group("recipient");
		form.line(new RadioButtonsFormElement(DocumentPrintFormat.$.recipientRight, "DocumentPrintFormat.recipientRight"), DocumentPrintFormat.$.senderOverRecipient);
		
		form.group("logo");
		form.line(new ImageFormElement(DocumentPrintFormat.$.logo, true));
		
		form.line(DocumentPrintFormat.$.logoHeight, new ComboBoxFormElement(DocumentPrintFormat.$.logoAddressLayout, EnumUtils.valueList(DocumentPrintFormat.LogoAddressLayout.class), ComboBoxFormElement.NO_NULL_STRING));
		
		form.group("footer");
		// Only the lines and centered footer types are offered here.
		form.line(new EnumFormElement(DocumentPrintFormat.$.footerType, List.of(DocumentPrintFormat.FooterType.lines, DocumentPrintFormat.FooterType.centered), false), DocumentPrintFormat.$.footerMargin);

		StringFormElement footerTextFormElement = new StringFormElement(DocumentPrintFormat.$.footerLine1, 4);
		// The CSS class is set on the element's component so stylesheets can target the footer
		// text box.
		LisheaneFrontend.setCssClass(footerTextFormElement.getComponent(), "footerTextformElement");
		form.line(footerTextFormElement);
		
		// Captions stay off for the rest of the form, so the hint text below appears without a
		// label; nothing follows it, so they are not switched back on.
		form.setIgnoreCaption(true);
		form.line(Resources.getString("DocumentPrintFormat.text.hint"));
		
		return form;
	}
	
	@Override
	protected DocumentPrintFormat save(DocumentPrintFormat documentPrintFormat) {
		// Da momentan nur die eine Instanz unterstützt wird, wird sie immer mit der id
		// der Settings gespeichert.
		if (documentPrintFormat.id == null) {
			// A null id means no record was stored yet; saving it under the Settings id lets the
			// next createObject read find it.
			documentPrintFormat.id = Settings.get().id;
			// The object already carries its id, so it is returned as is after the insert.
			Backend.insert(documentPrintFormat);
			return documentPrintFormat;
		} else {
			return Backend.save(documentPrintFormat);
		}
	}
	
}

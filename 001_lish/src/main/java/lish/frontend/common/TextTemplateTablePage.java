/*
 * Table page for text templates, each tied to a document type and a language and holding a header
 * and a footer. The list shows only document type and language, sorted by language and then by
 * document type. The form edits header and footer. A new template takes its language from the
 * current settings and may only pick document types whose class handles texts. An existing
 * template shows type and language read-only.
 */
package lish.frontend.common;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.common.TextTemplate;
import lish.model.document.Document;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.model.validation.ValidationMessage;

public class TextTemplateTablePage extends CodeTablePage<TextTemplate> {

	public TextTemplateTablePage() {
		super(TextTemplate.$, null);
	}
	
	@Override
	protected TextTemplate createObject() {
		TextTemplate textTemplate = super.createObject();
		// Preset from the settings so the common case needs no choice, though the form still lets
		// the user change it.
		textTemplate.language = Settings.get().language;
		return textTemplate;
	}
	
	@Override
	protected void addColumns(List<Object> columnList) {
		columnList.add(TextTemplate.$.documentType);
		columnList.add(TextTemplate.$.language);
	}

	/**
	 * Left empty on purpose so that the long header and footer texts stay off the list and only
	 * the two key columns show.
	 */
	@Override
	protected void addValueDescriptionColumns(List<Object> columnList) {
		// don't show header & footer in list
	}

	@Override
	protected Form<TextTemplate> createForm(boolean editable, boolean newObject) {
		Form<TextTemplate> form = new Form<>(2);
		if (newObject) {
			// Types without a class are dropped before isAssignableFrom, which would throw on a
			// null argument. Only types whose document class implements DocumentWithTexts are
			// offered, because only those use a header and footer.
			List<DocumentView.DocumentType> documentTypes = Arrays.stream(DocumentView.DocumentType.values()).filter(t -> t.getClazz() != null && Document.DocumentWithTexts.class.isAssignableFrom(t.getClazz())).toList();
			form.line(new ComboBoxFormElement(TextTemplate.$.documentType, documentTypes), TextTemplate.$.language);
		} else {
			// Type and language act as the key of a saved template, so they cannot be edited after
			// creation.
			form.line(Form.readonly(TextTemplate.$.documentType), Form.readonly(TextTemplate.$.language));
		}
		form.line(TextTemplate.$.header);
		form.line(TextTemplate.$.footer);
		addStatus(form, newObject);
		return form;
	}

	@Override
	protected void validate(TextTemplate object, boolean newObject, List<ValidationMessage> validationMessages) {
	}
	
	@Override
	protected List<TextTemplate> load() {
		List<TextTemplate> items = Backend.find(TextTemplate.class, TextTemplate.$.visible());
		// Groups the list by language first, so all templates of one language sit together,
		// ordered by document type.
		items.sort(Comparator.comparing((TextTemplate c) -> c.language).thenComparing(c -> c.documentType));
		return items;
	}

}

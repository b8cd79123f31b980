/*
 * A table-page action that edits the note of a document, and also the note of the document's
 * person if there is one. It is enabled only while the selection is a DocumentView or a Document.
 * createObject loads the selected document, reading it from the backend when the selection is a
 * view, and copies date, number, note and person data into a NoteEditModel. save writes back only
 * the notes whose text changed, updating document and person separately. The document is kept in a
 * field from createObject to save, so save depends on createObject having run first.
 */
package lish.frontend.document;

import java.time.LocalDate;

import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.StringUtils;

public class NoteEditor extends Editor<NoteEditor.NoteEditModel, Document<?,?>> implements TablePage.ObjectAction<Object> {

    /**
     * Latest table selection, which may be of any type.
     */
    private Object selectedObject;
    /**
     * Set by createObject and written back by save.
     */
    private Document<?,?> document;

    public NoteEditor() {
        // With no selection yet, the action starts disabled.
        this.setEnabled(false);
    }

    public NoteEditor(DocumentView documentView) {
        // selectionChanged is final, so calling it from the constructor runs exactly this code and
        // enables the editor for the given view.
        selectionChanged(documentView);
    }

    @Override
    public final void selectionChanged(Object selectedObject) {
        this.selectedObject = selectedObject;
        // Any other object, null included, disables the action.
        setEnabled(selectedObject instanceof DocumentView || selectedObject instanceof Document<?,?>);
    }

    public Document<?,?> getSelectedDocument() {
        if (selectedObject instanceof DocumentView documentView) {
            // A view carries only type and id, so the full document is read from the backend using
            // the class of its document type.
            return Backend.read(documentView.documentType.getClazz(), documentView.id);
        } else if (selectedObject instanceof Document<?,?>) {
            return (Document<?, ?>) selectedObject;
        } else {
            throw new IllegalArgumentException(selectedObject.toString());
        }
    }

    @Override
    protected NoteEditModel createObject() {
        document = getSelectedDocument();
        NoteEditModel editModel = new NoteEditModel();
        editModel.noteDocument = document.note;
        editModel.date = document.date;
        editModel.documentNumber = document.number;
        // setPerson stores the person for save and fills name, number and person note.
        editModel.setPerson(document.getPerson());
        return editModel;
    }

    @Override
    protected Form<NoteEditModel> createForm() {
        // Two-column form; date, number and the person's name and number are read-only context,
        // and only the two notes are editable.
        Form<NoteEditModel> form = new Form<>(2);
        form.line(Form.readonly(NoteEditModel.$.date), Form.readonly(NoteEditModel.$.documentNumber));
        form.line(NoteEditModel.$.noteDocument);
        form.group("person");
        form.line(Form.readonly(NoteEditModel.$.personName), Form.readonly(NoteEditModel.$.personNumber));
        form.line(NoteEditModel.$.notePerson);
        return form;
    }

    @Override
    protected Document<?,?> save(NoteEditModel editModel) {
        // A backend update is sent only when the document note differs from the stored one.
        if (!StringUtils.equals(editModel.noteDocument, document.note)) {
            document.note = editModel.noteDocument;
            Backend.update(document);
        }
        // The person note is compared with the Person loaded in createObject and written only if a
        // person exists and the text changed.
        if (editModel.hasPerson() && !StringUtils.equals(editModel.notePerson, editModel.getPerson().note)) {
            editModel.person.note = editModel.notePerson;
            Backend.update(editModel.person);
        }

        // The document is returned whether or not anything was written.
        return document;
    }

    public static class NoteEditModel {
        public static final NoteEditModel $ = Keys.of(NoteEditModel.class);

        public LocalDate date;
        @Size(2000)
        public String documentNumber;
        @Size(2000)
        public String personNumber;
        @Size(2000)
        public String personName;

        @Size(1023)
        public String noteDocument;

        /**
         * The full Person is kept private, so it is not a form field; save writes notePerson into
         * it.
         */
        private Person person;
        /**
         * The person note field is shown only when hasPerson is true.
         */
        @Visible("hasPerson")
        @Size(1023)
        public String notePerson;

        public boolean hasPerson() {
            return person != null;
        }

        /**
         * The view is turned into a full Person through ViewUtils.viewed before it is stored.
         */
        public void setPerson(PersonView personView) {
            setPerson(ViewUtils.viewed(personView));
        }

        public void setPerson(Person person) {
            this.person = person;
            // A null person clears all three person fields.
            if (person != null) {
                notePerson = person.note;
                personName = person.getName();
                personNumber = person.number;
            } else {
                notePerson = null;
                personName = null;
                personNumber = null;
            }
        }
        
        public Person getPerson() {
            return person;
        }
    }
}

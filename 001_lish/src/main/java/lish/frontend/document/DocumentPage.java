/*
 * Shows one document in a form, lets the user step through a list of document views with the
 * wheel, and offers actions on the document, including uploading files into its directory.
 * setDocument is the one place where the shown document is swapped: it refreshes the key object,
 * calls the initializeObject hook and passes the new document to the form and the action group
 * once they exist. getActions rebuilds the action group on each call and registers finished as its
 * listener. finished either takes a returned document of the same class or reloads the current one
 * and opens a page for any other document it got back.
 */
package lish.frontend.document;

import java.io.File;
import java.util.List;
import java.util.function.Consumer;

import lish.LisheaneRouting;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ObjectActionGroup;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadsFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.resources.Resources;

public class DocumentPage<DOCUMENT extends Document<DOCUMENT, POSITION>, POSITION extends DocumentPosition<POSITION, DOCUMENT>> implements Page.WheelPage, Routing.Routable {

    public static final int COLUMN_WIDTH = 33;

    /**
     * Never null: a null argument becomes an empty list, and views lacking a type or class are
     * dropped because the wheel methods call documentType.getClazz() on every entry.
     */
    private final List<DocumentView> allDocuments;

    protected DOCUMENT document;
    /**
     * Key object from document.getKeys(); its class gives the route segment, the title text and
     * the form keys, and it is refreshed whenever the document changes.
     */
    protected DOCUMENT $;

    protected Form<DOCUMENT> form;
    private ObjectActionGroup<DOCUMENT> actions;

    protected PersonFormElement customerFormElement;

    public DocumentPage(DOCUMENT document, List<DocumentView> allDocuments) {
        setDocument(document);
        // With input of four views where one has a null documentType, the kept list has three
        // entries, so getMaxIndex returns 3.
        this.allDocuments = allDocuments != null ? allDocuments.stream().filter(o -> o.documentType != null && o.documentType.getClazz() != null).toList() : List.of();
    }

    /**
     * Throws NullPointerException for an unsaved document, so callers must check the id first, as
     * getRoute does.
     */
    public String getDocumentId() {
        return document.id.toString();
    }

    /**
     * The route uses the lowercase simple class name of the key object, so an Invoice with id 42
     * routes to "/invoice/42".
     */
    @Override
    public String getRoute() {
        // An unsaved document has no id and so no route yet.
        return document.id != null ? "/" + $.getClass().getSimpleName().toLowerCase() + "/" + getDocumentId() : null;
    }

    @Override
    public String getNavigationRoute() {
        // The lowercase class name is pluralized by LisheaneRouting.plural, so the route does not
        // depend on any particular document.
        return "/" + LisheaneRouting.plural($.getClass().getSimpleName().toLowerCase());
    }

    public Class<?> getClazz() {
        return $.getClass();
    }

    /**
     * The order matters: $ and the hook must be updated before the form and the actions see the
     * new object. When called from the constructor, form and actions are still null, so only the
     * fields are set.
     */
    protected void setDocument(DOCUMENT document) {
        this.document = document;
        this.$ = document.getKeys();
        // Called from the constructor too, so an override runs before any field of the subclass
        // has been initialized.
        initializeObject(document);
        if (form != null) {
            form.setObject(document);
        }
        if (actions != null) {
            actions.setObject(document);
        }
    }

    @Override
    public String getTitle() {
        // The localized type name followed by the document number.
        return Resources.getString($.getClass()) + " " + document.number;
    }

    @Override
    public Frontend.IContent getContent() {
        // The form is created lazily on the first call; after that, setDocument keeps it in step
        // with the current document.
        if (form == null) {
            form = createForm();
            form.setObject(document);
        }
        return form.getContent();
    }

    /**
     * Subclasses override this to supply a form for their document type.
     */
    protected Form<DOCUMENT> createForm() {
        return new DocumentForm<>($, false);
    }

    // returns the size of the list if the current document is not contained
    @Override
    public Integer getCurrentWheelIndex() {
        // A view matches only with the same concrete class and an equal id, since documents of
        // different types can share an id. With three views and the current document second, the
        // result is 1; if it is absent, the result is 3.
        int index = 0;
        for (; index < allDocuments.size(); index++) {
            DocumentView documentView = allDocuments.get(index);
            if (documentView.documentType.getClazz() == document.getClass() && documentView.id.equals(document.id)) {
                break;
            }
        }
        return index;
    }

    @Override
    public Integer getMaxIndex() {
        return allDocuments.size();
    }

    @Override
    public void wheel(int amount) {
        // Steps that leave the list are ignored: at index 0, wheel(-1) gives -1 and nothing
        // happens. If the current document is not listed, the index starts at the list size, so
        // wheel(-1) opens the last view.
        int index = getCurrentWheelIndex() + amount;
        if (index >= 0 && index < allDocuments.size()) {
            Document<?, ?> newDocument = Backend.read(allDocuments.get(index).documentType.getClazz(), allDocuments.get(index).id);
            // The same class reuses this page with a swapped document; any other class asks the
            // loaded document for its own page, which receives the same list.
            if (newDocument.getClass() == document.getClass()) {
                setDocument((DOCUMENT) newDocument);
                Frontend.show(this);
            } else {
                Frontend.show(newDocument.createPage(allDocuments));
            }
        }
    }

    public int getMaxWidth() {
        return 1100;
    }

    protected void initializeObject(DOCUMENT document) {
    }

    @Override
    public final List<Action> getActions() {
        // The group is kept in a field so setDocument can hand it later documents. Type-specific
        // actions are added first, then detail actions, then file attaching.
        actions = new ObjectActionGroup<>(document);
        document.getActions(actions);
        document.getDetailActions(actions);
        actions.add(new AttachFileAction());
        actions.setFinishedListener(this::finished);
        // An unsaved document has no id, so every action is disabled until it has been saved.
        if (document.id == null) {
            actions.getItems().forEach(a -> a.setEnabled(false));
        }
        return actions.getItems();
    }

    private void finished(Object result) {
        // A result of the same class as the key object is taken as the new state directly.
        // Anything else, including null, triggers a fresh read of the current document. A document
        // of another type is then opened on its own page, without a wheel list.
        if (result != null && result.getClass() == $.getClass()) {
            setDocument((DOCUMENT) result);
        } else {
            setDocument((DOCUMENT) Backend.read(this.document.getClass(), this.document.id));
            if (result instanceof BusinessDocument document) {
                Frontend.show(new BusinessDocumentPage(document, null));
            } else if (result instanceof Document document) {
                Frontend.show(new DocumentPage(document, null));
            }
        }
    }


    /**
     * Base for actions driven by a table selection or a page; enabled state follows the selected
     * document's status through accept, and the action starts disabled until something is
     * selected.
     */
    public abstract static class DocumentAction<DOCUMENT extends Document<?, ?>> extends Action implements TablePage.ObjectAction<Object>, Result<DOCUMENT> {
        private Object selectedObject;
        private Consumer<DOCUMENT> finishedListener;

        public DocumentAction() {
            setEnabled(false);
        }

        @Override
        public final void selectionChanged(Object selectedObject) {
            // Compared by identity, so selecting the same object again does not re-evaluate
            // accept.
            if (this.selectedObject != selectedObject) {
                this.selectedObject = selectedObject;
                updateEnabled(selectedObject);
            }
        }

        @SuppressWarnings("unchecked")
        protected void updateEnabled(Object object) {
            // A view is judged by its status field and a full document by getDocumentStatus().
            // Null disables the action, and any other non-null type is rejected with an exception.
            if (object instanceof DocumentView documentView) {
                setEnabled(accept(documentView.status));
            } else if (object instanceof Document<?, ?> document) {
                setEnabled(accept(document.getDocumentStatus()));
            } else if (object != null) {
                throw new IllegalArgumentException(object.toString());
            } else {
                setEnabled(false);
            }
        }

        public abstract boolean accept(DocumentStatus status);

        @SuppressWarnings("unchecked")
        public DOCUMENT getSelectedObject() {
            // A selected view is read fresh from the backend on each call; a selected document is
            // returned as is, and no selection yields null.
            if (selectedObject instanceof DocumentView documentView) {
                return (DOCUMENT) Backend.read(documentView.documentType.getClazz(), documentView.id);
            } else if (selectedObject instanceof Document<?, ?> document) {
                return (DOCUMENT) document;
            } else {
                return null;
            }
        }

        public void setFinishedListener(Consumer<DOCUMENT> finishedListener) {
            this.finishedListener = finishedListener;
        }

        public Consumer<DOCUMENT> getFinishedListener() {
            return finishedListener;
        }
    }

    /**
     * Holds the files chosen in the upload dialog; $ is its key object for binding the form
     * element.
     */
    public static class AttachFileModel {
        public static final AttachFileModel $ = Keys.of(AttachFileModel.class);

        public Frontend.NamedFile[] files;
    }

    /**
     * An inner class, so it always works on the page's current document, not the one present when
     * the action was built.
     */
    public class AttachFileAction extends Editor<AttachFileModel, DOCUMENT> {

        @Override
        protected AttachFileModel createObject() {
            return new AttachFileModel();
        }

        @Override
        protected Form<AttachFileModel> createForm() {
            Form<AttachFileModel> form = new Form<>(true, 1, 200);
            form.line(new UploadsFormElement(AttachFileModel.$.files, true));
            return form;
        }

        @Override
        protected void validate(AttachFileModel upload, List<ValidationMessage> validationMessages) {
            // Rejecting a null or empty array here lets save loop over files without checks.
            if (upload.files == null || upload.files.length == 0) {
                validationMessages.add(Validation.createEmptyValidationMessage(AttachFileModel.$.files));
            }
        }

        @Override
        protected DOCUMENT save(AttachFileModel upload) {
            // Every uploaded file is written into the document's directory. relatedFiles is then
            // reloaded so the returned document lists them, and because its class matches,
            // finished takes it as the new state.
            File dir = document.getDirectory(true).get();
            for (Frontend.NamedFile file : upload.files) {
                file.writeTo(dir);
            }
            document.relatedFiles = document.loadRelatedFiles();
            return document;
        }
    }

}

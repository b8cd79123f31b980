/*
 * Base editor for actions on a document, used in one of two ways. It can be bound to a fixed
 * document through from(), or it can act as a table action that follows the current selection. It
 * stays disabled until from() is called or until a selected document or document view has a status
 * that the subclass's accept() allows. Once bound, selection changes are ignored.
 * getSelectedDocument resolves the target from the bound document, the selection or nothing.
 */
package lish.frontend.document;

import java.util.Objects;

import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;

public abstract class AbstractDocumentEditor<DOCUMENT extends Document<DOCUMENT, POSITION>, POSITION extends DocumentPosition<POSITION, DOCUMENT>> extends Editor<DOCUMENT, DOCUMENT> implements TablePage.ObjectAction<Object> {

	/**
	 * Latest selection from the table; stays null in the bound mode.
	 */
	private Object selectedObject;
	/**
	 * Fixed target set by from(); when non-null it overrides any selection.
	 */
	private Document<?, ?> document;
	
	public AbstractDocumentEditor() {
		setEnabled(false);
	}
	
	/**
	 * Can be called only once; a second call throws IllegalStateException and a null document
	 * throws NullPointerException. Returns this so it can be chained after the constructor.
	 */
	public AbstractDocumentEditor<DOCUMENT, POSITION> from(Document<?, ?> document) {
		if (this.document != null) {
			throw new IllegalStateException();
		}
		this.document = Objects.requireNonNull(document);
		setEnabled(true);
		return this;
	}
	
	public final void selectionChanged(Object selectedObject) {
		// A bound editor keeps its document, so it skips selection tracking and the enabling
		// logic.
		if (this.document == null) {
			this.selectedObject = selectedObject;
			Class<? extends Document<?, ?>> clazz = null;
			DocumentStatus status = null;
			if (selectedObject instanceof DocumentView documentView) {
				status = documentView.status;
				clazz = documentView.documentType.getClazz();
			} else if (selectedObject instanceof Document<?, ?> document) {
				status = document.getDocumentStatus();
				// Unchecked cast; getClass of a Document instance is always a Document subclass.
				clazz = (Class<? extends Document<?, ?>>) document.getClass();
			}
			updateEnabled(selectedObject, clazz, status);
		}
	}

	protected void updateEnabled(Object selectedObject, Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// A null status, as for a null selection or an object that is neither a view nor a
		// document, disables the editor without calling accept.
		setEnabled(status != null && accept(clazz, status));
	}
	
	public Document<?, ?> getSelectedDocument() {
		if (this.document != null) {
			return document;
		} else if (selectedObject instanceof DocumentView documentView) {
			// A view is only a summary row, so the full document is read from the backend by type
			// and id.
			return Backend.read(documentView.documentType.getClazz(), documentView.id);
		} else if (selectedObject instanceof Document<?,?>) {
			return (Document<?, ?>) selectedObject;
		} else if (selectedObject == null) {
			return null;
		} else {
			// Any other selection type is unsupported and fails fast.
			throw new IllegalArgumentException(selectedObject.toString());
		}
	}

	protected abstract boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status);

	@Override
	protected void finished(DOCUMENT result) {
		super.finished(result);
		// With no table selection, for example after from(), the result's own page is opened; if
		// createPage returns null nothing more is shown.
		if (this.selectedObject == null) {
			Page page = result.createPage(null);
			if (page != null) {
				Frontend.show(page);
				return;
			}
		}
	}

}

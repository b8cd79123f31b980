/*
 * Renders each file attached to a document as a table row with its name as a link, its date and
 * size, and empty padding cells. Clicking the name opens the file. Under the Swing frontend it is
 * shown directly from the document's directory. Otherwise it is wrapped in a DocumentPdfPage,
 * shown as a detail of the given page or, without one, as a page of its own.
 */
package lish.frontend.document;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.model.document.Document;
import lish.report.DocumentPdfPage;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class RelatedFilesTableFormFactory implements TableFormElement.TableRowFormFactory<Document.RelatedFile> {
	/**
	 * May be null; the PDF page then opens on its own instead of as a detail.
	 */
	private final Page page;
	private final Supplier<List<Document.RelatedFile>> relatedFiles;
	
	public RelatedFilesTableFormFactory(Page page, Supplier<List<Document.RelatedFile>> relatedFiles) {
		this.page = page;
		this.relatedFiles = Objects.requireNonNull(relatedFiles);
	}

	@Override
	public Form<Document.RelatedFile> create(Document.RelatedFile documentFile, int row, boolean editable) {
		Form<Document.RelatedFile> form = new Form<>(false, 12, 100);
		
		// With more than three rows only the first one shows the captions.
		form.setIgnoreCaption(relatedFiles.get().size() > 3 && row > 0);
		if (row == 0) {
			form.addTitle("Dateien");
		}
		
		// The link is passed twice so it takes two slots; the empty strings after date and size
		// pad the remaining columns.
		Object link = createLinkFormElement(documentFile);
		form.line(link, link, Document.RelatedFile.$.date, Document.RelatedFile.$.size, 
				"",
				"",
				"",
				"",
				"",
				"",
				"");
		
		return form;
	}

	protected final Object createLinkFormElement(Document.RelatedFile relatedFile) {
		Action action = new Action(relatedFile.name) {
			@Override
			public void run() {
				if (Frontend.getInstance() instanceof SwingFrontend swingFrontend) {
					Optional<File> directory = relatedFile.getDocument().getDirectory(false);
					// When the document has no directory, the click does nothing.
					if (directory.isPresent()) {
						swingFrontend.show(new File(directory.get(), relatedFile.name));
					}
				} else {
					if (page != null) {
						Frontend.showDetail(page, new DocumentPdfPage(relatedFile.getDocument(), relatedFile.name), true);
					} else {
						Frontend.show(new DocumentPdfPage(relatedFile.getDocument(), relatedFile.name));
					}
				}
			}
		};
		// The caption is the display name of the RelatedFile name property, not the file name
		// itself.
		return new ActionFormElement(action, Resources.getPropertyName(Keys.getProperty(Document.RelatedFile.$.name)), true);
	}

}

package lish.model.document;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import lish.Lisheane;
import lish.LisheaneAuthentication;
import lish.LisheaneRouting;
import lish.backend.sync.FileUtil;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.DocumentPage;
import lish.frontend.person.PersonPage;
import lish.model.admin.Department;
import lish.model.admin.Settings;
import lish.model.common.DboBase;
import lish.model.common.TextTemplate;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.report.DocumentPdfPage;

import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Base of every document (offer, sale, delivery, invoice, purchase, intake, bill, reminder,
 * relocation). Each document keeps its own status enum, mapped to the common DocumentStatus.
 */
public abstract class Document<DOC extends Document<DOC, POS>, POS extends DocumentPosition<POS, DOC>> extends DboBase {

	public Integer id;

	@Size(32)
	@Searched
	public String number;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public Department department;

	@Size(255)
	public String email;

	@Size(1023)
	@Searched
	public String address;

	@Size(1023)
	@Searched
	public String note;

	/**
	 * Order matters: the grouping checks compare neighbouring entries in this list.
	 */
	public List<POS> positions = new ArrayList<>();

	// the status when the editor was opened
	public transient DocumentStatus oldStatus;

	// loaded on first use, see getRelatedDocuments and getRelatedFiles
	public transient List<DocumentView> relatedDocuments;
	public transient List<RelatedFile> relatedFiles;

	@SuppressWarnings("unchecked")
	public DOC getKeys() {
		// Key object of the concrete class, not of Document.
		return Keys.of((Class<DOC>) getClass());
	}

	public abstract POS getPositionKeys();

	/**
	 * @return the key of the status field of the concrete document (its own status enum)
	 */
	public abstract Object getStatusKey();

	public abstract DocumentStatus getDocumentStatus();

	public abstract void setDocumentStatus(DocumentStatus documentStatus);

	public abstract PersonView getPerson();

	public abstract void setPerson(PersonView person);

	public void setPerson(Person person) {
		setPerson(person != null ? ViewUtils.view(person, new PersonView()) : null);
	}

	public abstract Criteria getPersonCriteria();

	/**
	 * @return the editor of this document type or null if it can't be edited by an editor
	 */
	public abstract AbstractDocumentEditor<?, ?> createEditor();

	/**
	 * Defaults for a new document are today and the user's first department. The user needs at
	 * least one department, otherwise get(0) throws.
	 */
	public void init() {
		this.date = LocalDate.now();
		this.department = LisheaneAuthentication.getDepartments().get(0);
		initDocumentTexts();
	}

	/**
	 * A new document starts with header and footer of the text template of its type in the
	 * company's language (persons have no language of their own).
	 */
	protected void initDocumentTexts() {
		// Documents without texts get none. With several templates the first one found is used;
		// with none, header and footer stay as they are.
		if (this instanceof DocumentWithTexts documentWithTexts) {
			List<TextTemplate> templates = Backend.find(TextTemplate.class, By.field(TextTemplate.$.documentType, DocumentView.DocumentType.valueOf(getClass()))
					.and(By.field(TextTemplate.$.language, Settings.get().language)));
			if (!templates.isEmpty()) {
				documentWithTexts.getDocumentTexts().header = templates.get(0).header;
				documentWithTexts.getDocumentTexts().footer = templates.get(0).footer;
			}
		}
	}

	/**
	 * Takes over person, address, e-mail and department of the document this one is created
	 * from. Number, date, status and positions stay the callers' business.
	 */
	public void from(Document<?, ?> document) {
		setPerson(document.getPerson());
		this.address = document.address;
		this.email = document.email;
		this.department = document.department;
		// The texts come from the template of this type, not from the source document.
		initDocumentTexts();
	}

	public String getAddressDisplay() {
		// On the key object this returns a method key, so forms can bind addressDisplay like a
		// field.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "addressDisplay", address);
		return address;
	}

	public DocumentPage<DOC, POS> createPage(List<DocumentView> allDocuments) {
		return new DocumentPage<>((DOC) this, allDocuments);
	}

	/**
	 * Starts the editor of this document if there is one and it accepts the document in its
	 * current status.
	 * 
	 * @return false if no editor was started
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public boolean showEditor(Consumer<DOC> finishedListener) {
		AbstractDocumentEditor editor = createEditor();
		if (editor == null) {
			return false;
		}
		// Selection comes first, because isEnabled judges the document passed here, including its
		// status.
		editor.selectionChanged(this);
		if (!editor.isEnabled()) {
			return false;
		}
		editor.run(finishedListener);
		return true;
	}

	/**
	 * A new editor on each call; documents without an editor add no action.
	 */
	public void getActions(ActionGroup actions) {
		AbstractDocumentEditor<?, ?> editor = createEditor();
		if (editor != null) {
			actions.add(editor);
		}
	}

	public void getDetailActions(ActionGroup actions) {
		// no detail actions for every document
	}

	/**
	 * Variants get their own column only if at least one position shows an article with a variant.
	 */
	public boolean hasVariations() {
		// Positions without an article are skipped, and an empty variant counts as none.
		return positions.stream().map(DocumentPosition::getArticle).anyMatch(article -> article != null && !StringUtils.isEmpty(article.variant));
	}

	/**
	 * Adjacent positions with the same group (e.g. the same sale position) are shown as one group.
	 */
	public boolean isFirstPositionOfGroup(POS position, Function<POS, ?> group) {
		// indexOf gives -1 for a position not in the list; that counts as first, like index 0.
		int index = positions.indexOf(position);
		return index <= 0 || !EqualsHelper.equalsById(group.apply(positions.get(index - 1)), group.apply(position));
	}

	public boolean isLastPositionOfGroup(POS position, Function<POS, ?> group) {
		int index = positions.indexOf(position);
		// A position that is missing from the list or is the last one counts as last; otherwise it
		// is compared by id with the next position.
		return index < 0 || index == positions.size() - 1 || !EqualsHelper.equalsById(group.apply(positions.get(index + 1)), group.apply(position));
	}

	public List<DocumentView> getRelatedDocuments() {
		// On the key object this returns the key of the computed property and loads nothing.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "relatedDocuments");
		if (relatedDocuments == null) {
			// The list is filled locally first, so a failing load leaves the cache null and the
			// next call retries.
			ArrayList<DocumentView> relatedDocuments = new ArrayList<>();
			loadRelatedDocuments(relatedDocuments);
			this.relatedDocuments = relatedDocuments;
		}
		return relatedDocuments;
	}

	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// documents that reference others add them here
	}

	public List<RelatedFile> getRelatedFiles() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "relatedFiles");
		if (relatedFiles == null) {
			// Cached until the field is set to null, which DocumentPdfAction does after writing a
			// PDF.
			relatedFiles = loadRelatedFiles();
		}
		return relatedFiles;
	}

	public List<RelatedFile> loadRelatedFiles() {
		// false: listing must not create the directory, and without a directory there are no
		// files.
		Optional<File> directory = getDirectory(false);
		if (directory.isEmpty()) {
			return List.of();
		}
		File[] files = directory.get().listFiles(File::isFile);
		// listFiles gives null if the path is not a directory or cannot be read.
		if (files == null) {
			return List.of();
		}
		// Only plain files, sorted by name, e.g. a.pdf before b.pdf.
		return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).map(file -> new RelatedFile(this, file)).toList();
	}

	/**
	 * The files of a document are kept in a directory named by its number inside the directory
	 * of its class (the same place LisheaneDocumentHttpHandler serves attachments from).
	 */
	public Optional<File> getDirectory(boolean create) {
		Optional<File> classDirectory = FileUtil.getDirectory(getClass().getSimpleName(), create);
		// The document number names the directory inside the class directory.
		return FileUtil.getDirectory(classDirectory, number, create);
	}

	public interface DocumentWithTexts {

		public DocumentTexts getDocumentTexts();
	}

	public static class DocumentTexts {
		public static final DocumentTexts $ = Keys.of(DocumentTexts.class);

		@Size(255)
		public String subject;

		@Size(1023)
		public String header;

		@Size(1023)
		public String footer;
	}

	public static class RelatedFile {
		public static final RelatedFile $ = Keys.of(RelatedFile.class);

		@Size(255)
		public String name;

		public LocalDate date;

		public Long size;

		/**
		 * Not part of the row; kept only to reach the document from a file entry.
		 */
		private transient Document<?, ?> document;

		public RelatedFile() {
			// for Keys
		}

		public RelatedFile(Document<?, ?> document, File file) {
			this.document = document;
			this.name = file.getName();
			// The modification time is converted in the default zone of the JVM; size is in bytes.
			this.date = LocalDate.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
			this.size = file.length();
		}

		public Document<?, ?> getDocument() {
			return document;
		}
	}

	/**
	 * Prints the document, keeps the PDF with the files of the document and shows it.
	 */
	public static class DocumentPdfAction extends DocumentPage.DocumentAction<Document<?, ?>> {
		/**
		 * When set, the PDF page opens as a detail beside this page.
		 */
		private final Page page;

		public DocumentPdfAction(Page page) {
			this.page = page;
		}

		@Override
		public boolean accept(DocumentStatus status) {
			// Printing is offered in every status.
			return true;
		}

		@Override
		public void run() {
			show(getSelectedObject(), page);
		}

		public static void show(Document<?, ?> document) {
			show(document, null);
		}

		private static void show(Document<?, ?> document, Page page) {
			// A name like <type name>_<number>.pdf; Files.write replaces an earlier PDF of the
			// same document.
			String fileName = Resources.getString(document.getClass()) + "_" + document.number + ".pdf";
			// true creates the directory if needed before writing.
			File file = new File(document.getDirectory(true).get(), fileName);
			try {
				Files.write(file.toPath(), ((Lisheane) Application.getInstance()).print(document));
			} catch (IOException x) {
				// Wrapped because run() cannot throw checked exceptions.
				throw new UncheckedIOException(x);
			}
			// Clears the cache so the new PDF appears on the next getRelatedFiles.
			document.relatedFiles = null;
			// Swing opens the file directly; other frontends show a PDF page, as a detail if a
			// page was given.
			if (Frontend.getInstance() instanceof SwingFrontend swingFrontend) {
				swingFrontend.show(file);
			} else if (page != null) {
				Frontend.showDetail(page, new DocumentPdfPage(document, fileName), true);
			} else {
				Frontend.show(new DocumentPdfPage(document, fileName));
			}
		}
	}

	/**
	 * Deletes the document with its positions and goes back to the list of its kind. The documents
	 * decide in which status they offer it.
	 */
	public static class DocumentDeleteAction extends DocumentPage.DocumentAction<Document<?, ?>> {

		@Override
		public boolean accept(DocumentStatus status) {
			// Accepts every status; each document decides whether to add this action.
			return true;
		}

		@Override
		public void run() {
			Document<?, ?> document = getSelectedObject();
			Backend.execute(new DeleteDocumentTransaction(document));
			// Returns to the list route "/" plus the plural of the lower-case class name.
			Frontend.show(Routing.createPageSafe("/" + LisheaneRouting.plural(document.getClass().getSimpleName().toLowerCase())));
		}
	}

	public static class DeleteDocumentTransaction implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		private final Document<?, ?> document;

		public DeleteDocumentTransaction(Document<?, ?> document) {
			this.document = document;
		}

		@Override
		public Void execute() {
			// the repository deletes the positions with the document
			repository().delete(document);
			return null;
		}
	}

	/**
	 * Shows the person of the selected document.
	 */
	public static class DocumentPersonAction extends DocumentPage.DocumentAction<Document<?, ?>> {
		private final Document<?, ?> $;

		public DocumentPersonAction(Document<?, ?> keys) {
			// Key object of the document type, used only for the action's name.
			this.$ = keys;
		}

		@Override
		protected Object[] getNameArguments() {
			return new Object[] { Resources.getString($.getClass()) };
		}

		@Override
		public boolean accept(DocumentStatus status) {
			return true;
		}

		@Override
		public void run() {
			PersonView person = getSelectedObject().getPerson();
			// Without a person the action does nothing.
			if (person != null) {
				Frontend.show(new PersonPage(person));
			}
		}
	}
}

/*
 * Lists the files in the output directory, shows their text, opens them through a link, and offers
 * three table actions: an upload import, a database export and a VAT declaration export. For an
 * upload, the form's file dependency calls findMostRelevantImport. That method asks each
 * registered FileImport to rate the file name together with a first-line hint, preselects the best
 * one and sets ocrPossible. A second dependency keeps the OCR checkbox in step with the chosen
 * import, and saving runs the import. The database export copies all tables, including the "__"
 * sub tables, into a new embedded database file inside a backend transaction, then refreshes the
 * table.
 */
package lish.frontend.sync;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.Lisheane;
import lish.backend.sync.ExpenseImport;
import lish.backend.sync.FileImport;
import lish.backend.sync.FileUtil;
import lish.backend.sync.opentrans.AbstractXmlReader;
import lish.frontend.finance.VatDeclarationExport;
import lish.model.admin.User;
import lish.model.document.DocumentView;
import lish.report.LisheaneDocumentHttpHandler;
import lish.repository.LisheaneRepository;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.dhatim.fastexcel.reader.Sheet;
import org.minimalj.application.Application;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.SqlRepositoryExport;
import org.minimalj.repository.sql.SqlRepositoryImportCsv;
import org.minimalj.security.Subject;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

public class FileTablePage extends TablePage<FileTablePage.FileInfo> {

	
	@Override
	protected Object[] getColumns() {
		// Only the name column is a link; size and dates are plain values.
		return new Object[] { new FileExportColumn(FileInfo.$.name), FileInfo.$.size, FileInfo.$.createDate, FileInfo.$.lastUpdate };
	}
	
	static class FileExportColumn extends Column<FileInfo, String> {
		public FileExportColumn(String key) {
			super(key);
		}
		
		@Override
		public boolean isLink(FileInfo fileInfo, String value) {
			// Links exist only in the web (JSON) and Swing frontends; any other frontend shows the
			// name as plain text.
			return Frontend.getInstance() instanceof JsonFrontend || Frontend.getInstance() instanceof SwingFrontend;
		}
				
		@Override
		public void run(FileInfo fileInfo) {
			// The web frontend opens the route in a browser, while Swing opens the file on the
			// local disk.
			if (Frontend.getInstance() instanceof JsonFrontend jsonFrontend) {
				jsonFrontend.showBrowser(getRoute(fileInfo, fileInfo.name));
			} else if (Frontend.getInstance() instanceof SwingFrontend swingFrontend) {
				String path = fileInfo.path;
				File file = new File(path);
				// The extension check is case sensitive, so "scan.PDF" or "notes.csv" opens the
				// containing folder instead of the file.
				if (path.endsWith(".pdf") || path.endsWith(".jpg") || path.endsWith(".jpeg")) {
					// ok, open in native viewer
				} else {
					file = file.getParentFile();
				}
				swingFrontend.show(file);
			}
		}
		
		@Override
		public String getRoute(FileInfo fileInfo, String value) {
			// Subclasses override this, as the attachment page does, to point at a different
			// route.
			return LisheaneDocumentHttpHandler.filePath((User) Subject.getCurrent().getUser(), fileInfo.name);
		}
	}

	@Override
	protected List<FileInfo> load() {
		ArrayList<FileInfo> fileInfos = new ArrayList<>();
		// Only the out category is listed here.
		getFiles(FileUtil.FileCategory.out, fileInfos);
		return fileInfos;
	}
	
	private void getFiles(FileUtil.FileCategory fileCategory, List<FileInfo> fileInfos) {
		// An empty Optional, a missing path or a path that is not a directory all leave the list
		// empty.
		Optional<File> directory = fileCategory.getDirectory(false);
		directory.ifPresent(d -> {
			if (d.exists() && d.isDirectory()) {
				for (var file : d.listFiles()) {
					// Only regular files are listed, so subdirectories are skipped; a database
					// export is the file export_<time>.mv.db.
					if (file.isFile()) {
						FileInfo fileInfo = new FileInfo(file.toPath());
						fileInfo.fileCategory = fileCategory;
						fileInfos.add(fileInfo);
					}
				}
			}
		});
	}

	@Override
	public void action(FileInfo fileInfo) {
		Frontend.show(new FilePage(fileInfo));
	}
	
	@Override
	public List<Action> getTableActions() {
		return List.of(new FileUploadImportCreator(), new SchemaExportAction(), new VatDeclarationExport());
	}
	
	public static class FileInfo {
		/**
		 * Key object whose fields name the columns used in getColumns.
		 */
		public static final FileInfo $ = Keys.of(FileInfo.class);
		
		@Width(400)	public String name;
		public String path;
		@Width(150)	@Size(8) public LocalDateTime createDate;
		@Width(150) @Size(8) public LocalDateTime lastUpdate;
		public Long size;
		
		// document auto find information
		public DocumentView.DocumentType documentType;
		@Size(32) @Width(value = 70, maxWidth = 70) public String documentNumber;
		
		// private information not visible
		public FileUtil.FileCategory fileCategory;
		
		public FileInfo() {
			// for reflection
		}

		/**
		 * A file that has vanished by the time its attributes are read keeps null dates and null
		 * size, while other I/O errors are rethrown unchecked. Timestamps are converted with the
		 * system default zone.
		 */
		public FileInfo(Path path) {
			name = path.getFileName().toString();
			this.path = path.toFile().getAbsolutePath();
			try {
				BasicFileAttributes attr = Files.readAttributes(path, BasicFileAttributes.class);
				createDate = LocalDateTime.ofInstant(attr.creationTime().toInstant(), ZoneId.systemDefault());
				lastUpdate = LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault());
				size = attr.size();				
			} catch (NoSuchFileException e) {
				
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static class FilePage extends HtmlPage {
		private FileInfo fileInfo;
		
		public FilePage(FileInfo fileInfo) {
			super(null);
			this.fileInfo = fileInfo;
		}

		@Override
		public String getTitle() {
			return fileInfo.name;
		}
		
		@Override
		protected String getHtml() {
			// Anything above 1,048,576 bytes is refused; a file of exactly 1 MiB is still shown.
			if (fileInfo.size > 1024 * 1024) {
				return "File ist zu gross (>1MB)";
			}
			try {
				// The content is decoded as UTF-8 and HTML-escaped inside pre, so any markup in
				// the file shows as literal text.
				return "<pre>" + StringUtils.escapeHTML(new String(Files.readAllBytes(new File(fileInfo.path).toPath()), StandardCharsets.UTF_8)) + "</pre>";
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static class FileUploadImportCreator extends Editor.SimpleEditor<FileImportModel> {

		@Override
		protected FileImportModel createObject() {
			return new FileImportModel();
		}

		@Override
		protected String getResourceName() {
			return "FileImportAction";
		}
		
		@Override
		protected Form<FileImportModel> createForm() {
			Form<FileImportModel> form = new Form<>(2);

			form.line(new UploadFormElement(FileImportModel.$.file, true));
			form.line(FileImportModel.$.fileImport);
			form.line(FileImportModel.$.ocr);

			// When a file is uploaded it is stored on the model and the suggested import is
			// recalculated, which also updates ocrPossible.
			form.addDependency(FileImportModel.$.file, (file, importModel) -> { 
				importModel.file = file;
				return importModel.findMostRelevantImport();
			}, FileImportModel.$.fileImport);
			
			form.addDependency(FileImportModel.$.fileImport, (selection, importModel) -> { 
				// With no import selected OCR is impossible, which disables the ocr field through
				// isOcrEnabled.
				return selection.selectedValue != null ? selection.selectedValue.ocrPossible() : false;
			}, FileImportModel.$.ocrPossible);
			
			return form;
		}
		
		@Override
		protected FileImportModel save(FileImportModel fileImportModel) {
			// Failures are reported inside imprt, so the model is returned even when the import
			// failed.
			fileImportModel.imprt();
			return fileImportModel;
		}

		
	}

	public static class FileImportModel {
		public static final FileImportModel $ = Keys.of(FileImportModel.class);
		
		public Frontend.NamedFile file;
		public byte[] preview;
		
		@NotEmpty
		public Selection<FileImport> fileImport;

		@NotEmpty	@Enabled("isOcrEnabled")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();
		@NotEmpty
		public Boolean ocrPossible = false;

		public boolean isOcrEnabled() {
			// Referenced by the @Enabled annotation on ocr.
			return ocrPossible;
		}

		public void imprt() {
			try {
				FileImport fileImport = this.fileImport.selectedValue;
				// The user's OCR choice is set on the import before it runs.
				fileImport.setOcr(ocr);
				fileImport.imprt(file);
			} catch (Exception x) {
				x.printStackTrace();
				Frontend.showError("Import fehlgeschlagen, ev. falscher Filetyp");
			}
		}
		
		public Selection<FileImport> findMostRelevantImport() {
			List<FileImport> imports = ((Lisheane) Application.getInstance()).getFileImports();
			String firstLine = extractFirstLine();
			
			FileImport mostRelevant = null;
			// Starting at zero means an import must score above zero to be chosen, and a strict
			// comparison keeps the earlier import on ties. For scores 0, 3, 3 the second import
			// wins; if all are 0, nothing is preselected and ocrPossible becomes false.
			int mostRelevance = 0;
			for (FileImport fileImport : imports) {
				int relevance = fileImport.relevance(file.name, firstLine);
				if (relevance > mostRelevance) {
					mostRelevant = fileImport;
					mostRelevance = relevance;
				}
			}
			
			// All imports stay selectable, with the winner preselected.
			this.fileImport = new Selection<>(mostRelevant, imports);
			this.ocrPossible = mostRelevant != null ? mostRelevant.ocrPossible() : false;
			return this.fileImport;
		}

		/**
		 * Produces a hint for the relevance check. For CSV this is the header line, for XLSX the
		 * first row joined with commas, and for XML the root namespace, or the root tag if there
		 * is no namespace. Empty files, other types and I/O errors give null.
		 */
		private String extractFirstLine() {
			// The file type is decided by a case-sensitive suffix, so ".CSV" falls through to
			// null.
			if (file.name.endsWith(".csv")) {
				try (Stream<String> lines = getLines()) {
					// An empty CSV gives no hint.
					return lines.findFirst().orElse(null);
				} catch (IOException e) {
					return null;
				}
			} else if (file.name.endsWith(".xlsx")) {
				try (InputStream inputStream = getInputStream()) {
					try (ReadableWorkbook workbook = new ReadableWorkbook(file.getInputStream())) {
					    Sheet sheet = workbook.getFirstSheet();
					    try (Stream<Row> rows = sheet.openStream()) {
							// An empty sheet gives no hint, as an empty CSV does.
							Row row = rows.findFirst().orElse(null);
							if (row == null) return null;
							// Cells are joined with commas, so a first row "Date", "Amount" gives
							// "Date,Amount".
							List<String> cells = row.getCells(0, row.getCellCount()).stream().map(c -> c.asString()).toList();
							return String.join(",", cells);
					    }
					}
				} catch (IOException e) {
					return null;
				}
			} else if (file.name.endsWith(".xml")) {
				try (InputStream inputStream = getInputStream()) {
					try (AbstractXmlReader.FirstTagReader firstTagReader = new AbstractXmlReader.FirstTagReader(inputStream)) {
						firstTagReader.read();
						// A namespace is preferred, because the root tag alone is used only when
						// no namespace is declared.
						if (!StringUtils.isEmpty(firstTagReader.getNamespaceURI())) return firstTagReader.getNamespaceURI();
						else return firstTagReader.getFirstTag();
					}
				} catch (IOException e) {
					return null;
				}
			} else {
				return null;
			}
		}

		private InputStream getInputStream() throws IOException {
			return file.getInputStream();
		}
		
		private Stream<String> getLines() throws IOException {
			InputStream inputStream = file.getInputStream();
			InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
			BufferedReader bufferedReader = new BufferedReader(streamReader);
			return bufferedReader.lines();
		}

	}

	public class SchemaExportAction extends Action {
		
		@Override
		public void run() {
			// The whole export runs as one backend transaction.
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Void execute() {
					// The timestamp makes the export name unique per run; get() throws
					// NoSuchElementException if no out directory is returned.
					String time = LocalDateTime.now().format(FileUtil.FILE_NAME_TIME);
					File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(), "export_" + time);
					DataSource exportDataSource = DataSourceFactory.embeddedDataSource(file.getAbsolutePath());
					// updateCodes and auditing are off so that the empty target holds only the
					// exported data, without code tables or audit rows being written first.
					SqlRepository exportRepository = new LisheaneRepository(exportDataSource, Application.getInstance().getEntityClasses()) {
						@Override
						public void updateCodes() {
							// do nothing
						}

						@Override
						protected boolean auditing() {
							return false;
						}
					};
					// Reads from this page's repository and writes into the new export repository.
					new SqlRepositoryExport(sqlRepository()) {
						// the lists (and dependables) of a table's objects are kept in tables of
						// their own, named <table>__<field>, which the export of the classes leaves out
						@Override
						protected void exportTable(AbstractTable<?> table, Connection connection, Connection exportConnection, SqlRepository exportRepository) throws Exception {
							super.exportTable(table, connection, exportConnection, exportRepository);
							List<String> subTables = new ArrayList<>();
							// Sub-table names come from the target's metadata. A name counts as a
							// sub table when it starts, ignoring case, with the table name plus
							// "__", e.g. INVOICE__LINES for INVOICE.
							try (ResultSet tables = exportConnection.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
								while (tables.next()) {
									if (tables.getString("TABLE_NAME").toUpperCase().startsWith(table.getName().toUpperCase() + "__")) {
										subTables.add(tables.getString("TABLE_NAME"));
									}
								}
							}
							for (String subTable : subTables) {
								// Every row of the sub table is read from the source connection.
								try (Statement statement = connection.createStatement(); ResultSet rows = statement.executeQuery("SELECT * FROM " + subTable)) {
									int columns = rows.getMetaData().getColumnCount();
									List<String> names = new ArrayList<>();
									for (int column = 1; column <= columns; column++) {
										names.add(rows.getMetaData().getColumnName(column));
									}
									// One placeholder is built per column, so three columns give
									// "?, ?, ?" and a single column gives "?".
									try (PreparedStatement insert = exportConnection.prepareStatement("INSERT INTO " + subTable + " (" + String.join(", ", names) + ") VALUES (" + "?, ".repeat(columns - 1) + "?)")) {
										while (rows.next()) {
											for (int column = 1; column <= columns; column++) {
												insert.setObject(column, rows.getObject(column));
											}
											insert.execute();
										}
									}
								}
							}
						}
					}.export(exportRepository);
					// Refreshes the table so the new export file appears in the list.
					refresh();
					
					return null;
				}
			});
		}
	}
	
	public class SchemaImportAction extends AbstractObjectAction<FileInfo> {
		
		@Override
		protected boolean accept(FileInfo fileInfo) {
			return true;
		}

		@Override
		public void run() {
			Backend.execute(new Transaction<Void>() {
				private static final long serialVersionUID = 1L;
	
				@Override
				public Void execute() {
					// Imports CSV data from the selected file's path inside a backend transaction.
					new SqlRepositoryImportCsv(sqlRepository()).imprt(new File(getSelectedObject().path));
					return null;
				}
			});
		}
	}

	
}

/*
 * Lists stored attachments by scanning a storage directory laid out as root, then document type
 * name, then document number, then files, and tags each file with the type and number taken from
 * its folder names. Each row's name links to an attachment route for the current user through the
 * inherited export column. Choosing a row shows the file's text in a FilePage.
 */
package lish.frontend.sync;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.frontend.sync.FileTablePage.FileInfo;
import lish.frontend.sync.FileTablePage.FilePage;
import lish.model.admin.User;
import lish.model.document.DocumentView.DocumentType;
import lish.report.LisheaneDocumentHttpHandler;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.security.Subject;

public class AttachementTablePage extends TablePage<FileInfo> {

	
	@Override
	protected Object[] getColumns() {
		return new Object[] { FileInfo.$.documentType, FileInfo.$.documentNumber, 
		new FileExportColumn(FileInfo.$.name), FileInfo.$.size,
		FileInfo.$.createDate, FileInfo.$.lastUpdate };
	}
	
	static class FileExportColumn extends FileTablePage.FileExportColumn {
		public FileExportColumn(String key) {
			super(key);
		}

		@Override
		public String getRoute(FileInfo fileInfo, String value) {
			// The route is built from the current user, the document type's class, the document
			// number and the file name, where the file page's route uses only the user and the
			// file name.
			return LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), fileInfo.documentType.getClazz(), fileInfo.documentNumber, fileInfo.name);
		}	
	}

	@Override
	protected List<FileInfo> load() {
		Optional<File> dir = FileUtil.getDirectory();
		if (dir.isPresent()) {
			ArrayList<FileInfo> fileInfos = new ArrayList<>();
			for (DocumentType documentType : DocumentType.values()) {
				File documentTypeDirectory = new File(dir.get(), documentType.name());
				// A document type with no folder contributes no rows.
				if (documentTypeDirectory.exists() && documentTypeDirectory.isDirectory()) {
					for (var documentDirectory : documentTypeDirectory.listFiles()) {
						// Plain files lying directly in a type folder are skipped; only
						// document-number folders are entered.
						if (documentDirectory.isDirectory()) {
							// Every entry in a document folder becomes a row, including any
							// subfolder.
							for (var documentFile : documentDirectory.listFiles()) {
								FileInfo fileInfo = new FileInfo(documentFile.toPath());
								fileInfo.documentType = documentType;
								fileInfo.documentNumber = documentDirectory.getName();
								fileInfos.add(fileInfo);
							}
						}
					}
				}
			}
			return fileInfos;
		} else {
			// Without a storage directory the table is empty.
			return List.of();
		}
	}

	@Override
	public void action(FileInfo fileInfo) {
		Frontend.show(new FilePage(fileInfo));
	}
}

/*
 * Shows one document's PDF in a full-window embedded viewer inside an HTML page, with the title
 * built from the document type and number and no page actions; the PDF's URL comes from
 * DocumentPdfGenerator.getSrc.
 */
package lish.report;

import java.util.ArrayList;
import java.util.List;

import lish.model.document.Document;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.HtmlPage;
import org.minimalj.util.resources.Resources;

public class DocumentPdfPage extends HtmlPage {

	private final Integer id;
	private final Class<?> clazz;
	private final String number;
	private final String fileName;

	/**
	 * Only the id, class and number are copied from the document, so later changes to the document
	 * do not change this page.
	 */
	public DocumentPdfPage(Document<?, ?> document, String fileName) {
		super(null);
		this.id = document.id;
		this.clazz = document.getClass();
		this.number = document.number;
		this.fileName = fileName;
	}

	@Override
	public List<Action> getActions() {
		return new ArrayList<>();
	}

	@Override
	public String getTitle() {
		return Resources.getString(clazz) + " " + number;
	}


	@Override
	protected String getHtml() {
		// The class, number and file name given to the constructor pick the PDF; the style pins
		// the viewer to the full window.
		String src = DocumentPdfGenerator.getSrc(clazz, number, fileName);

		return "<html><body>" + "<embed type=\"application/pdf\" style=\"position: fixed; top: 0px; width: 100%; left: 0px; height: 100%;\" src=\""
				+ src + "\"></embed>" + "</body></html>";
	}

}

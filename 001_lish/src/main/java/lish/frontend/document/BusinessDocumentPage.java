/*
 * Read-only page for one business document, shown through a non-editable BusinessDocumentForm. The
 * title is the sale type for sales, a generic "Bill" for bills without a person, or else the class
 * name, followed by the document number. Before display the page fills derived fields and loads
 * the deliveries and progress of a sale.
 */
package lish.frontend.document;

import java.util.List;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.purchase.Bill;
import lish.model.sale.Delivery;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.Page;
import org.minimalj.model.Rendering;
import org.minimalj.repository.query.By;
import org.minimalj.util.resources.Resources;

public final class BusinessDocumentPage<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends DocumentPage<DOCUMENT, POS> implements Page.WheelPage {
	
	public BusinessDocumentPage(DOCUMENT document, List<DocumentView> allDocuments) {
		super(document, allDocuments);
	}
	
	@Override
	public String getTitle() {
		StringBuilder s = new StringBuilder();
		if (document instanceof Sale) {
			s.append(Rendering.render(((Sale) document).saleType));
		} else if (document instanceof Bill bill && bill.getPerson() == null) {
			s.append(Resources.getString("Bill"));
		} else {
			s.append(Resources.getString($.getClass()));
		}
		s.append(' ').append(document.number);
		return s.toString();
	}
	
	@Override
	protected Form<DOCUMENT> createForm() {
		return new BusinessDocumentForm<>($, false);
	}
	
	@Override
	public int getMaxWidth() {
		return 1100;
	}
	
	@Override
	protected void initializeObject(DOCUMENT document) {
		super.initializeObject(document);
		document.hasMoreThanOneVat = document.calcHasMoreThanOneVat();
		document.hasStockables = document.calcHasStockables();
		document.sendAddress = document.sendAddress(document.getPerson());
		
		if (document instanceof Sale sale && sale.hasDelivery()) {
			// Deliveries are fetched from the backend by their sale field only when the sale
			// reports that it has a delivery.
			sale.deliveries = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale));
		}
		// Progress is loaded only for a saved sale, one with an id.
		if (document instanceof Sale sale && sale.id != null) {
			sale.loadProgress();
		}
	}
	
	@Override
	protected void setDocument(DOCUMENT document) {
		// Sorting before calling the superclass means the positions table is filled in sorted
		// order.
		document.sortPositions();
		super.setDocument(document);
	}

}

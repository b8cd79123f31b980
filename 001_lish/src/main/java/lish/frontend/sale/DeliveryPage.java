/*
 * Shows one delivery as a read-only document page whose positions table groups consecutive
 * positions of the same sale position. The base page loads the delivery, and initializeObject then
 * fills in bundle and part articles and the delivery's stock transactions. createForm builds a
 * non-editable DeliveryForm, whose positions group hands each table row to
 * DeliveryPositionFormFactory. The factory compares each row with the one before it to decide
 * whether the row shows the article line, a charge line, a serial number line, or nothing.
 */
package lish.frontend.sale;

import java.util.List;

import lish.frontend.document.DocumentForm;
import lish.frontend.document.DocumentPage;
import lish.frontend.document.PositionFormFactory;
import lish.frontend.document.ReadOnlyPositionFormFactory;
import lish.frontend.util.LisheaneForm;
import lish.model.document.DocumentView;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.resources.Resources;

public class DeliveryPage extends DocumentPage<Delivery, DeliveryPosition> {

	public DeliveryPage(Delivery delivery, List<DocumentView> allDeliveries) {
		super(delivery, allDeliveries);
	}

	@Override
	public String getTitle() {
		// The localized name for the class of the key object $ and the delivery number, joined by
		// a single space.
		return Resources.getString($.getClass()) + " " + document.number;
	}
	
	@Override
	protected Form<Delivery> createForm() {
		return new DeliveryForm(false);
	}
	
	@Override
	protected void initializeObject(Delivery delivery) {
		super.initializeObject(delivery);
		// load bundle referencing and part articles
		delivery.updateBundleAndParts();
		delivery.findStockTrxs();
	}
	
	private class DeliveryForm extends DocumentForm<Delivery, DeliveryPosition> {

		public DeliveryForm(boolean editable) {
			super(Delivery.$, editable);
		}
		
		@Override
		protected void buildGroupPositions() {
			group("positions");
			// The factory gets the page's document and the position key object, whose fields are
			// passed as element keys so the cells bind to each row's own values.
			DeliveryPositionFormFactory positionFormFactory = new DeliveryPositionFormFactory(document, $.getPositionKeys());
			line(new TableFormElement<>($.positions, positionFormFactory, editable));
		}
	}

	/**
	 * Creates the rows of a delivery position:
	 * 
	 * a) the first row of a sale position contains a link to the article.
	 * 
	 * b) following positions that reference the same sale position get
	 * an extra row only if they have a charge.
	 * 
	 * c) positions with a serial number get an additional row showing it.
	 */
	private class DeliveryPositionFormFactory implements TableFormElement.TableRowFormFactory<DeliveryPosition> {
		/**
		 * Key object whose fields are handed to the row builders as property keys.
		 */
		private final DeliveryPosition keyObject;
		private final Delivery delivery;
		private final boolean hasCharges;
		
		public DeliveryPositionFormFactory(Delivery delivery, DeliveryPosition keyObject) {
			this.keyObject = keyObject;
			this.delivery = delivery;
			// Evaluated once per factory, so the charge column appears either in every row or in
			// none.
			this.hasCharges = delivery.hasCharges();
		}
		
		@Override
		public Form<DeliveryPosition> create(DeliveryPosition rowPosition, int row, boolean editable) {
			Form<DeliveryPosition> form = null;
			form = new LisheaneForm<>(editable, 24, 20);
			form.setIgnoreCaption(row > 0);
			// True when this row continues the sale position of the row above it; row 0 is always
			// false. Example: rows 0 and 1 both for sale position A give false for row 0 and true
			// for row 1.
			boolean additionalLine = row > 0 && EqualsHelper.equalsById(rowPosition.salePosition, document.positions.get(row - 1).salePosition);

			if (!additionalLine) {
				// First row of a sale position: the article number cell links to the article, with
				// the key object's article number as its element key.
				Object numberFormElement = ReadOnlyPositionFormFactory.createArticleLink(rowPosition, delivery.positions, rowPosition.salePosition.article, keyObject.salePosition.article.number, row, true);
				Object textFormElement = new TextFormElement(DeliveryPosition.$.name, 1);
				PositionFormFactory.ArticleRow articleRow = new PositionFormFactory.ArticleRow(keyObject.salePosition.getPositionText(), numberFormElement, textFormElement, form.columns);
				if (delivery.hasVariations())
					articleRow.addVariation(DeliveryPage.this.document);
				if (hasCharges)
					articleRow.add(keyObject.articleCharge, 3);
				articleRow.add(keyObject.getQtyUnit(), 2);
				// The picked quantity column exists only while the delivery is processing.
				if (delivery.status == Delivery.DeliveryStatus.processing) articleRow.add(keyObject.pickedQty, 2);
				form.line(articleRow.toArray());
			} else if (rowPosition.articleCharge != null && rowPosition.articleCharge.isCharge()) {
				PositionFormFactory.ArticleRow articleRow = new PositionFormFactory.ArticleRow("", "", "", form.columns);
				// Blank placeholders in the variation and picked slots keep this line's columns in
				// step with the article line above.
				if (delivery.hasVariations())
					articleRow.add("", 3);
				if (hasCharges)
					articleRow.add(keyObject.articleCharge, 3);
				articleRow.add(keyObject.getQtyUnit(), 2);
				if (delivery.status == Delivery.DeliveryStatus.processing) articleRow.add("", 2);
				form.line(articleRow.toArray());
			}
			
			// Serial-number charges get one more line, with the serial number spread across four
			// columns. Its caption is hidden for continuation rows and shown otherwise, overriding
			// the row > 0 rule set earlier.
			if (rowPosition.articleCharge != null && rowPosition.articleCharge.isSerialNumber()) {
				form.setIgnoreCaption(additionalLine);
				TextFormElement serialNumbersFormElement = new TextFormElement(DeliveryPosition.$.articleCharge.serialNumber);
				form.line("", "", serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, serialNumbersFormElement, "", "", "");
			}
			return form;
		}
	}

}

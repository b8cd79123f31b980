/*
 * Reuses the new-sale dialog for offers. Its form offers only the delivery and service types plus
 * a five-line multiline description, and finishing it opens an offer editor that is built without
 * arguments.
 */
package lish.frontend.sale;

import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.sale.Sale;

import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.util.resources.Resources;

public class NewOfferMenu extends NewSaleMenu {

	@Override
	public String getTitle() {
		return Resources.getString("NewOfferMenu.title");
	}
	
	@Override
	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>(3);
		// Only these two values are selectable, so the model's default of delivery is always one
		// of the choices.
		RadioButtonsFormElement<Sale.SaleType> saleTypeFormElement = new RadioButtonsFormElement<>(NewSaleEditModel.$.newSaleType, Sale.SaleType.delivery, Sale.SaleType.service);
		form.line(saleTypeFormElement);
		form.group("description");
		// The description is a method property computed from the model, so its text follows the
		// chosen type.
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);
		return form;
	}
	
	@Override
	public DocumentEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		// The offer editor is created with no arguments, so the values chosen in the dialog are
		// not passed to it.
		return new OfferEditor();
	}
}

/*
 * Collects the choices for starting a new sale in NewSaleEditModel and then hands them to a
 * creator editor. Visibility rules on the model show prepayment only for deliveries, hide the
 * closed option once prepayment is chosen, and show the payment choice only for direct sales. save
 * returns the model unchanged, so nothing is stored here. finished builds the creator through
 * createEditor and runs it with the listener set earlier, and subclasses override createForm and
 * createEditor to reuse this flow.
 */
package lish.frontend.sale;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Consumer;

import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.sale.Sale;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.util.resources.Resources;

public class NewSaleMenu extends Editor.NewObjectEditor<NewSaleMenu.NewSaleEditModel> {

	/**
	 * Receives the document produced by the creator editor; it stays null if
	 * setEditorFinishedListener is never called.
	 */
	private Consumer<BusinessDocument<?, ?>> finishedEditorListener;

	@Override
	public String getTitle() {
		return Resources.getString("NewSaleMenu.title");
	}

	/**
	 * Fixed height reported for this editor, independent of which form lines are visible.
	 */
	public int getHeight() {
		return 500;
	}
	
	public void setEditorFinishedListener(Consumer<BusinessDocument<?, ?>> finishedListener) {
		this.finishedEditorListener = finishedListener;
	}
	
	@Override
	protected Form<NewSaleEditModel> createForm() {
		Form<NewSaleEditModel> form = new Form<>(3);
		RadioButtonsFormElement<Sale.SaleType> newSaleType = new RadioButtonsFormElement<>(NewSaleEditModel.$.newSaleType);
		form.line(Form.notEmpty(newSaleType, false));
		form.line(NewSaleEditModel.$.prepayment, NewSaleEditModel.$.deliveryClosed);
		// The payment choice lists all three wrapper values; none maps to no payment type on the
		// sale.
		RadioButtonsFormElement<NewSaleEditModel.NewSalePaymentType> payment = new RadioButtonsFormElement<>(NewSaleEditModel.$.paymentType, NewSaleEditModel.NewSalePaymentType.checkout, NewSaleEditModel.NewSalePaymentType.invoice, NewSaleEditModel.NewSalePaymentType.none);
		form.line(Form.notEmpty(payment, false));
		form.group("description");
		TextFormElement descriptionTextFormElement = new TextFormElement(Keys.getProperty(NewSaleEditModel.$.getDescription()), 5);
		LisheaneFrontend.setCssClass(descriptionTextFormElement.getComponent(), "multiline");
		form.line(descriptionTextFormElement);
		return form;
	}

	public static class NewSaleEditModel {
		/**
		 * Key object through which the form and the Visible rules refer to the fields below.
		 */
		public static final NewSaleEditModel $ = Keys.of(NewSaleEditModel.class);

		/**
		 * Defaults make a new dialog start as an unclosed delivery, invoiced, with checkout as the
		 * direct payment choice.
		 */
		public Sale.SaleType newSaleType = Sale.SaleType.delivery;
		public PersonView customer;
		
		@NotEmpty
		@Visible("isDocument")
		public Boolean prepayment = false;

		@NotEmpty
		@Visible("canBeClosed")
		public Boolean deliveryClosed = false;
		
		/**
		 * Named for the Visible rule on prepayment: only a delivery shows that checkbox.
		 */
		public boolean isDocument() {
			return newSaleType == Sale.SaleType.delivery;
		}
		
		public boolean canBeClosed() {
			// A delivery paid in advance cannot be created closed; for example, delivery with
			// prepayment true gives false and hides deliveryClosed.
			return isDocument() && !prepayment;
		}
		
		/**
		 * Maps the dialog's payment choice onto the person payment type that SaleCreator writes to
		 * the sale.
		 */
		public enum NewSalePaymentType {
			checkout(Person.PaymentType.checkout),
			invoice(Person.PaymentType.invoice), 
			none(null);
			
			private final Person.PaymentType paymentType;
			
			private NewSalePaymentType(Person.PaymentType paymentType) {
				this.paymentType = paymentType;
			}
			
			public Person.PaymentType getPaymentType() {
				return paymentType;
			}
		}
		
		@Visible("isDirect")
		public NewSalePaymentType paymentType = NewSalePaymentType.checkout;
		
		public boolean isDirect() {
			return newSaleType == Sale.SaleType.direct;
		}
		
		/**
		 * Not shown on the form; when set by a caller, SaleCreator replaces the sale's positions
		 * with these, and when null or empty it leaves them alone.
		 */
		public List<NewSalePosition> positions;
		
		public String getDescription() {
			// on the key object the description is declared as a method property depending on these fields
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "description", newSaleType, prepayment, paymentType);
			} else {
				// Resource key examples: delivery with prepayment reads
				// SaleType.deliveryPrepayment.description, and direct with checkout reads
				// SaleType.direct.checkout.description.
				if (newSaleType == Sale.SaleType.delivery && prepayment) {
					return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "Prepayment.description");
				} else if (newSaleType == Sale.SaleType.direct) {
					// For direct sales the key includes the payment choice, so paymentType must be
					// set here.
					return Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType.name() + "." + paymentType.name() + ".description");
				} else {
					// Any other type reads SaleType.<type>.description, and a missing type gives
					// no description.
					return newSaleType != null ? Resources.getString(Sale.SaleType.class.getSimpleName() + "." + newSaleType + ".description") : null;
				}
			}
		}
	}
	
	/**
	 * One article with its quantity, turned into a SalePosition by SaleCreator.
	 */
	public record NewSalePosition(BusinessPosition.PositionArticle article, BigDecimal qty) {
	}

	@Override
	protected NewSaleEditModel save(NewSaleEditModel newSale) {
		// Returns the model unchanged; finished receives it and builds the real document.
		return newSale;
	}
	
	public DocumentEditor<?, ?> createEditor(NewSaleEditModel newSale) {
		SaleCreator creator;
		// Direct sales get DirectSaleCreator, and every other type gets the plain SaleCreator.
		switch (newSale.newSaleType) {
		case direct:
			creator = new DirectSaleCreator(newSale);
			break;
		default:
			creator = new SaleCreator(newSale);
			break;
		}
		return creator;
	}
	
	@Override
	protected void finished(NewSaleEditModel newSale) {
		DocumentEditor<?, ?> editor = createEditor(newSale);
		// The raw cast lets the listener for any business document be passed to the editor's run.
		editor.run((Consumer) this.finishedEditorListener);
	}

}

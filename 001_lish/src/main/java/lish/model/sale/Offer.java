/*
 * Models a customer offer and the actions that move it through its lifecycle. A draft is sent and
 * becomes open, and an open offer is confirmed into a sale, rejected, or replaced by a copy. Each
 * action works on the selected offer, changes its status, saves it and passes the saved result to
 * the finished listener. Confirming and replacing first open an editor. They change the offer only
 * in the callback that receives the saved sale or new offer, and that callback also opens the new
 * document's page.
 */
package lish.model.sale;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import lish.backend.common.NextNumberTransaction;
import lish.backend.document.DocumentLoader;
import lish.backend.document.EmailLoader;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentPage;
import lish.frontend.sale.OfferEditor;
import lish.frontend.sale.OfferSendEditor;
import lish.frontend.sale.SaleEditor;
import lish.model.common.Numbering;
import lish.model.document.BusinessDocument;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.CloneHelper;

public class Offer extends BusinessDocument<Offer, OfferPosition> {
	public static final Offer $ = Keys.of(Offer.class);

	@Override
	public Offer getKeys() {
		return $;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// The key object yields a key for documentStatus; a real offer maps its own status to the
		// shared DocumentStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		} else {
			return DocumentStatus.get(this.status);
		}
	}

	@Override
	public void setDocumentStatus(DocumentStatus status) {
		// The shared status is translated back into an OfferStatus through the offer map.
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_OFFER_STATUS);
	}

	
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public OfferPosition getPositionKeys() {
		return OfferPosition.$;
	}

	@Comment("Es sollte hier nur Lieferauftrag oder Serviceauftrag verwendet werden. Offerten für einen Direktverkauf "
			+ "oder für ein Projekt machen wenig Sinn.")
	public Sale.SaleType saleType = Sale.SaleType.delivery;
	
	public LocalDate validTo;

	public enum OfferStatus {
		draft, open, accepted, rejected, replaced, cancelled
	}
	
	@NotEmpty
	public OfferStatus status = OfferStatus.draft;

	@NotEmpty
	public PersonView customer;
	
	public OfferId replacedBy;

	@Comment("Gesetzt falls die Offerte akzeptiert wurde")
	public Sale.SaleId sale;
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}

	@Override
	public PersonView getPerson() {
		return customer;
	}

	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
		// The tariff is taken from the new customer; clearing the customer keeps the previous
		// tariff.
		if (this.customer != null) {
			this.tariff = customer.tariff;
		}
	}

	/**
	 * Light view of an offer holding its id, number and date, used to point from a replaced offer
	 * to its successor.
	 */
	public static class OfferId implements View<Offer> {
		public Integer id;
		public String number;
		public LocalDate date;
		
		public OfferId() {
		}
		
		public OfferId(Offer offer) {
			this.id = offer.id;
			this.number = offer.number;
			this.date = offer.date;
		}
	}
	
	@Override
	public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
		// Sales and replacing offers are loaded only when a link exists.
		if (sale != null) {
			relatedDocuments.addAll(Backend.execute(new DocumentLoader(Sale.class, this)));
		}
		if (replacedBy != null) {
			relatedDocuments.addAll(Backend.execute(new DocumentLoader(Offer.class, this)));
		}
		// the mails of OfferSendEditor
		relatedDocuments.addAll(Backend.execute(new EmailLoader(this)));
	}

	@Override
	public OfferEditor createEditor() {
		return new OfferEditor();
	}

	@Override
	public void getActions(ActionGroup actions) {
		super.getActions(actions);
	}
	
	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		
		// A draft offer gets the send editor and the sent action. Any other status that is set
		// gets confirm, reject and replace, whose accept checks admit only the open document
		// status. A null status adds nothing.
		if (this.status == OfferStatus.draft) {
			actions.add(new OfferSendEditor());
			actions.add(new OfferSentAction());
		} else if (this.status != null) {
			actions.add(new OfferConfirmAction());
			actions.add(new OfferRejectAction());
			actions.add(new OfferReplaceAction());
		}
	}
	
	public static class OfferSentAction extends DocumentPage.DocumentAction<Offer> {

		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.draft;
		}

		@Override
		public void run() {
			Offer offer = getSelectedObject();
			// Marking the offer as sent only sets it to open; the save result, not the edited
			// object, goes to the listener.
			offer.status = OfferStatus.open;
			getFinishedListener().accept(Backend.save(offer));
		}
	}
	
	public static class OfferConfirmAction extends DocumentPage.DocumentAction<Offer> {

		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.open;
		}

		@Override
		public void run() {
			Offer offer = getSelectedObject();
			// Runs after the sale editor delivers the saved sale. Only then is the offer marked
			// accepted and linked to the sale through a SaleId view.
			Consumer<Sale> finishedListener = sale -> {
				offer.status = OfferStatus.accepted;
				offer.sale = ViewUtils.view(sale, new Sale.SaleId());
				getFinishedListener().accept(Backend.save(offer));
				Frontend.show(new BusinessDocumentPage<>(sale, List.of()));
			};
			// The editor starts from a sale built from the offer.
			new SaleEditor().from(Sale.fromOffer(offer)).run(finishedListener);
		}
	}
	
	public static class OfferRejectAction extends DocumentPage.DocumentAction<Offer> {

		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.open;
		}

		@Override
		public void run() {
			Offer offer = getSelectedObject();
			offer.status = OfferStatus.rejected;
			getFinishedListener().accept(Backend.save(offer));
		}
	}
	
	public static class OfferReplaceAction extends DocumentPage.DocumentAction<Offer> {

		@Override
		public boolean accept(DocumentStatus status) {
			return status == DocumentStatus.open;
		}

		@Override
		public void run() {
			Offer replacedOffer = getSelectedObject();
			Offer offer = new Offer();
			offer.from(replacedOffer);
			// The copy gets today's date and a fresh number from the numbering for the Offer type.
			offer.date = LocalDate.now();
			offer.number = Backend.execute(new NextNumberTransaction(Numbering.NumberType.valueOf(offer.getClass())));
			
			CloneHelper.deepCopy(replacedOffer.documentTexts, offer.documentTexts);

			for (OfferPosition replacedPosition : Backend.find(OfferPosition.class,
					By.field(OfferPosition.$.offer, replacedOffer))) {
				// Positions are read from the repository through their offer link. Each clone
				// drops its id, so it is saved as a new position instead of overwriting the old
				// one.
				OfferPosition position = CloneHelper.clone(replacedPosition);
				position.id = null;
				offer.positions.add(position);
			}

			// The old offer is marked replaced and linked only once the editor returns the saved
			// new offer.
			Consumer<Offer> finishedListener = newOffer -> {
				replacedOffer.status = OfferStatus.replaced;
				replacedOffer.replacedBy = ViewUtils.view(newOffer, new OfferId());
				getFinishedListener().accept(Backend.save(replacedOffer));
				Frontend.show(new BusinessDocumentPage<>(newOffer, List.of()));
			};

			OfferEditor editor = new OfferEditor();
			editor.selectionChanged(offer);
			editor.run(finishedListener);
		}
	}
}

/*
 * Tests offers created from the offer editor on demo data: creation, editing, and the three ways a
 * sent offer can end (accepted, rejected or replaced). draft() is shared with OfferMailTest; it
 * returns the saved offer, read back through the page route the editor opens after saving.
 */
package lish.frontend.sale;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import lish.DemoDataTest;
import lish.WebClient;
import lish.model.document.BusinessPosition;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

public class OfferJobsTest extends DemoDataTest {

	// a new offer as the user enters it in the offer editor: customer, article and quantity
	public static Offer draft(WebClient client) {
		// The first Ok confirms the editor's opening dialog.
		client.open("/offers").click("Offerte erfassen").click("Ok");
		client.lookup("Kunde", "Meier").lookup("Artikelnr.", "Ballettschläppchen").set("Menge", "3").click("Ok");
		// The page's route has the form /offer/<id>, and the id after that prefix is used to read
		// the offer from the backend.
		String route = (String) client.find(m -> "page".equals(m.get("type"))).get(0).get("route");
		return Backend.read(Offer.class, Integer.valueOf(route.substring("/offer/".length())));
	}

	@Test
	public void newOfferIsSavedFromEditor() {
		// the text template of offers in the code tables gives the new offer its header
		client.open("/codes").row(9).click("Textvorlage erstellen").choose("Dokumentart", "Offerte").set("Kopftext", "Vielen Dank").click("Ok");
		// draft() runs after the offer text template exists, so the new offer can take its header
		// from that template.
		Offer offer = draft(client);
		assertEquals("Vielen Dank", offer.documentTexts.header);
		assertEquals("Meier", offer.customer.name);
		assertEquals(Offer.OfferStatus.draft, offer.status);
		assertEquals(1, offer.positions.size());
		assertEquals("Ballettschläppchen Leder", offer.positions.get(0).text);
		assertEquals(0, new BigDecimal(3).compareTo(offer.positions.get(0).qty));
		// assertEquals compares BigDecimal with equals, so the value must be 89.70 with two
		// decimals: 3 × 29.90.
		assertEquals(new BigDecimal("89.70"), offer.value);
	}

	@Test
	public void draftIsEdited() {
		Offer offer = draft(client);
		client.open("/offer/" + offer.id);
		client.click("Offerte bearbeiten");
		// the position put into a new group, a fixed total
		String editor = client.output();
		client.click("Gruppieren").click("Ok").set("Gruppe", "Ballett");
		// click(editor, "Ok", 0) clicks Ok in the editor output captured before the grouping
		// dialogs opened, not in the current dialog.
		client.set("Notiz", "Lieferung im Mai").click("Aktionspreis").set("Preis", "80").click(editor, "Ok", 0);
		assertEquals("Lieferung im Mai", Backend.read(Offer.class, offer.id).note);
		offer = Backend.read(Offer.class, offer.id);
		// The positions are sorted before the check that the group comes first.
		offer.sortPositions();
		assertEquals(BusinessPosition.PositionType.group, offer.positions.get(0).type, "the group heads its position, as the page shows it");
		// reopened and saved again, the draft keeps its fixed total
		client.open("/offer/" + offer.id).click("Offerte bearbeiten").click("Ok");
		// The fixed price of 80 is stored as 80.00 and survives a save without changes.
		assertEquals(new BigDecimal("80.00"), Backend.read(Offer.class, offer.id).value);
	}

	@Test
	public void sentOfferIsAcceptedAndBecomesSale() {
		Offer offer = draft(client);
		client.open("/offer/" + offer.id).click("Als versendet markieren");
		assertEquals(Offer.OfferStatus.open, Backend.read(Offer.class, offer.id).status);

		client.open("/offer/" + offer.id).click("Annehmen");
		// Accepting asks for an account, and the resulting sale copies the offer's customer and
		// value.
		client.choose("Konto", "1020 - Bank").click("Ok");
		offer = Backend.read(Offer.class, offer.id);
		assertEquals(Offer.OfferStatus.accepted, offer.status);
		Sale sale = Backend.read(Sale.class, offer.sale.id);
		assertEquals(offer.customer.id, sale.customer.id);
		assertEquals(new BigDecimal("89.70"), sale.value);
	}

	@Test
	public void sentOfferIsRejected() {
		Offer offer = draft(client);
		client.open("/offer/" + offer.id).click("Als versendet markieren").open("/offer/" + offer.id).click("Ablehnen");
		assertEquals(Offer.OfferStatus.rejected, Backend.read(Offer.class, offer.id).status);
	}

	@Test
	public void sentOfferIsReplacedByNewVersion() {
		Offer offer = draft(client);
		// Replacing creates a new draft with its own number and a copy of the single position.
		client.open("/offer/" + offer.id).click("Als versendet markieren").open("/offer/" + offer.id).click("Ersetzen").click("Ok");
		Offer replaced = Backend.read(Offer.class, offer.id);
		assertEquals(Offer.OfferStatus.replaced, replaced.status);
		Offer newOffer = Backend.read(Offer.class, replaced.replacedBy.id);
		assertEquals(Offer.OfferStatus.draft, newOffer.status);
		assertNotEquals(offer.number, newOffer.number);
		assertEquals(1, newOffer.positions.size());
		assertEquals(1, Backend.read(Offer.class, offer.id).positions.size(), "the replaced offer keeps its positions");
	}
}

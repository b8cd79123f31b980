/*
 * Exercises the delivery page's jobs through the test client and checks their outcome in the
 * backend: shipping, picking, splitting, invoicing, reversing and deleting. Each test makes a
 * fresh delivery sale with delivery(), which saves a sale as the sale creator does and returns its
 * first delivery. The test then works on that delivery with the helpers process, part, storno and
 * delete. The stock helper sums the slipper's quantities by stock name, so a test can compare
 * stock before and after a step. A picking stock inserted once for the class gives the picking
 * tests their target.
 */
package lish.frontend.stock;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lish.DemoDataTest;
import lish.backend.stock.EndPickingTransaction;
import lish.backend.stock.ProcessIntakeTransaction;
import lish.frontend.purchase.PurchaseTest;
import lish.frontend.sale.SaleCreator;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticlePart;
import lish.model.document.BusinessPosition;
import lish.model.person.Person;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class DeliveryJobsTest extends DemoDataTest {

	// the delivery page's editors
	private static final String EDIT = "Lieferung bearbeiten", PROCESS = "Ausliefern", PICKING = "Rüsten", STORNO = "Stornieren", DELETE = "Löschen";

	/**
	 * Runs once before all tests of the class. The picking stock hangs under the settings' root
	 * stock, and the picking tests find it among the form's options by its name.
	 */
	@BeforeAll
	public static void pickingStock() {
		Stock picking = new Stock();
		picking.name = "Rüstplatz";
		picking.type = Stock.StockType.picking;
		picking.stock = Settings.get().rootStock;
		Backend.insert(picking);
	}

	@Test
	public void shipWithChargeAndSerialNumbers() {
		// The new article gets stock handling by quantity and charge, with serial numbers held in
		// stock, and its base is saved before any goods come in.
		Article watch = PurchaseTest.article("Pulsuhr", "80.00", null);
		watch.articleBase.stockHandling = ArticleBase.StockHandling.qtyAndCharge;
		watch.articleBase.serialNumberHandling = ArticleBase.SerialNumberHandling.inStock;
		Backend.update(watch.articleBase);
		// three watches of charge C-7 come in with an intake
		Purchase purchase = PurchaseTest.purchase(PurchaseTest.supplier("Uhren AG"), watch, 3, Purchase.PurchaseStatus.open);
		// Works on a clone of the purchase's intake, whose target stock is set to the root stock.
		Intake intake = CloneHelper.clone(PurchaseTest.intakeOf(purchase));
		intake.toStock = Settings.get().rootStock;
		intake.positions.get(0).articleCharge = new ArticleCharge();
		intake.positions.get(0).articleCharge.article = intake.positions.get(0).purchasePosition.article.getUnpackedArticle();
		intake.positions.get(0).articleCharge.charge = "C-7";
		intake.positions.get(0).serialNumbers = List.of("S-1", "S-2", "S-3");
		// Books the post-processed intake, so three watches of charge C-7 with serial numbers S-1
		// to S-3 are in stock before the delivery is made.
		Backend.execute(new ProcessIntakeTransaction(intake.postProcess()));

		Delivery delivery = delivery(watch, 2);
		client.open("/delivery/" + delivery.id).click(PROCESS);
		// one field for each serial number of the two watches
		List<Map<?, ?>> serialNumbers = client.find(m -> "TextField".equals(m.get("type")) && m.get("caption") == null);
		client.choose("Abschluss", "Abschliessen");
		// The serial number inputs are taken in the form's order; the first gets S-1 and the
		// second S-3.
		client.send(Map.of("changedValue", Map.of(serialNumbers.get(0).get("id"), "S-1")));
		client.send(Map.of("changedValue", Map.of(serialNumbers.get(1).get("id"), "S-3"))).click("Ok");

		assertEquals(Delivery.DeliveryStatus.closed, Backend.read(Delivery.class, delivery.id).status);
		// Of the three watches only S-2 must be left with a positive quantity, still in charge
		// C-7.
		List<StockQty> left = Backend.find(StockQty.class, By.field(StockQty.$.article, watch)).stream().filter(q -> q.qty.signum() > 0).toList();
		assertEquals(1, left.size());
		assertEquals("S-2", left.get(0).articleCharge.serialNumber);
		assertEquals("C-7", left.get(0).articleCharge.charge);
		String page = client.open("/delivery/" + delivery.id).output();
		assertTrue(page.contains("S-1") && page.contains("S-3"), "the delivery shows its serial numbers");
	}

	@Test
	public void pickingInTwoStepsThenClose() {
		Delivery delivery = delivery(slipper(), 3);
		// The slipper quantity in the stock named Lager is read first, to measure what has left it
		// at the end.
		BigDecimal before = stock("Lager");

		client.open("/delivery/" + delivery.id).click(PICKING);
		// Finds the selection whose options mention the picking stock; the value sent below is the
		// first option's key, not its caption.
		Map<?, ?> pickingStock = client.find(m -> m.get("options") instanceof Map<?, ?> o && o.toString().contains("Rüstplatz")).get(0);
		// Picking 2 of 3 and keeping the delivery open leaves it processing, with 2 slippers on
		// the picking stock.
		client.choose("Abschluss", "Offen lassen").set("Rüsten", "2");
		client.send(Map.of("changedValue", Map.of(pickingStock.get("id"), ((Map<?, ?>) pickingStock.get("options")).keySet().iterator().next()))).click("Ok");
		assertEquals(Delivery.DeliveryStatus.processing, Backend.read(Delivery.class, delivery.id).status);
		assertEquals(0, new BigDecimal(2).compareTo(stock("Rüstplatz")));

		// the rest is picked and the delivery leaves from the picking stock
		client.open("/delivery/" + delivery.id).click(PICKING);
		// Closing on the second pass ships from the picking stock: it ends empty, and Lager has
		// lost all 3 compared with before.
		client.choose("Abschluss", "Abschliessen").click("Ok");
		assertEquals(Delivery.DeliveryStatus.closed, Backend.read(Delivery.class, delivery.id).status);
		assertEquals(0, stock("Rüstplatz").signum());
		assertEquals(0, new BigDecimal(3).compareTo(before.subtract(stock("Lager"))));
	}

	@Test
	public void partlyPickedDeliveryIsClosed() {
		Delivery delivery = delivery(slipper(), 3);
		client.open("/delivery/" + delivery.id).click(PICKING);
		Map<?, ?> pickingStock = client.find(m -> m.get("options") instanceof Map<?, ?> o && o.toString().contains("Rüstplatz")).get(0);
		client.choose("Abschluss", "Offen lassen").set("Rüsten", "2");
		client.send(Map.of("changedValue", Map.of(pickingStock.get("id"), ((Map<?, ?>) pickingStock.get("options")).keySet().iterator().next()))).click("Ok");

		// Closing by transaction after picking 2 of 3 must take only the 2 picked slippers off the
		// picking stock, so it ends at zero and not below.
		EndPickingTransaction endPicking = new EndPickingTransaction();
		endPicking.delivery = delivery;
		endPicking.closeDelivery = true;
		Backend.execute(endPicking);
		assertEquals(0, stock("Rüstplatz").signum(), "the picked goods leave the picking stock, no more");
	}

	@Test
	public void bundleSaleIsClosed() {
		// A set made of one slipper and one brush, each with quantity 1, tests the closing of a
		// delivery whose article has parts.
		Article set = PurchaseTest.article("Pflegeset", "40.00", null);
		for (Article article : List.of(slipper(), Backend.find(Article.class, By.field(Article.$.name, "Schuhbürste Wildleder")).get(0))) {
			ArticlePart part = new ArticlePart();
			part.part = ViewUtils.view(article, new Article.ArticleRef());
			part.qty = BigDecimal.ONE;
			set.parts.add(part);
		}
		Backend.update(set);
		Delivery delivery = delivery(set, 1);
		client.open("/delivery/" + delivery.id).click(PROCESS).choose("Abschluss", "Abschliessen");
		// Sets every editable quantity field the form shows to 1.
		client.find(m -> "Menge".equals(m.get("caption")) && Boolean.TRUE.equals(m.get("editable"))).forEach(m -> client.change((String) m.get("id"), "1"));
		client.click("Ok");
		// The page output is the failure message, so a failed check shows what the form reported.
		assertEquals(Delivery.DeliveryStatus.closed, Backend.read(Delivery.class, delivery.id).status, client.output());
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, delivery.sale.id).status);
	}

	@Test
	public void partDelivery() {
		// Splitting 2 off a delivery of 5: the new delivery holds 2 and is open, and the original
		// keeps 3.
		Delivery delivery = delivery(slipper(), 5);
		Delivery part = part(delivery, "2");

		assertEquals(Delivery.DeliveryStatus.open, part.status);
		assertEquals(0, new BigDecimal(2).compareTo(part.positions.get(0).qty));
		assertEquals(0, new BigDecimal(3).compareTo(Backend.read(Delivery.class, delivery.id).positions.get(0).qty));
	}

	@Test
	public void invoiceDelivery() {
		Delivery delivery = delivery(slipper(), 3);
		client.open("/delivery/" + delivery.id).click("Rechnung erstellen").choose("Konto", "1020 - Bank").click("Ok");

		// The invoice with the largest id is taken as the one just made.
		Invoice invoice = Backend.find(Invoice.class, By.ALL).stream().max((a, b) -> a.id.compareTo(b.id)).get();
		// Three slippers at 29.90 each give 89.70. The sale must record both that value and the
		// quantity as invoiced.
		assertEquals(0, new BigDecimal("89.70").compareTo(invoice.value));
		assertEquals(0, new BigDecimal(3).compareTo(invoice.positions.get(0).qty));
		Sale sale = Backend.read(Sale.class, delivery.sale.id);
		assertEquals(0, new BigDecimal("89.70").compareTo(sale.valueInvoiced));
		assertEquals(0, new BigDecimal(3).compareTo(sale.positions.get(0).qtyInvoiced), "the delivery counts as invoiced");
	}

	@Test
	public void reverseClosedDelivery() {
		// the only delivery of a sale: delivered again, or the sale is cancelled
		Delivery redo = process(delivery(slipper(), 2), "2", "Abschliessen");
		BigDecimal before = stock("Lager");
		// A storno with redelivery brings the 2 slippers back to Lager, and a new open delivery
		// for 2 appears beside the cancelled one.
		storno(redo, "Nochmals liefern");
		assertEquals(Delivery.DeliveryStatus.cancelled, Backend.read(Delivery.class, redo.id).status);
		assertEquals(0, new BigDecimal(2).compareTo(stock("Lager").subtract(before)), "the goods are back in stock");
		Delivery again = Backend.find(Delivery.class, By.field(Delivery.$.sale, redo.sale)).stream().filter(d -> !d.id.equals(redo.id)).findFirst().get();
		assertEquals(Delivery.DeliveryStatus.open, again.status);
		assertEquals(0, new BigDecimal(2).compareTo(again.positions.get(0).qty));

		Delivery cancel = process(delivery(slipper(), 2), "2", "Abschliessen");
		storno(cancel, "Auftrag stornieren");
		assertEquals(Sale.SaleStatus.cancelled, Backend.read(Sale.class, cancel.sale.id).status);

		// a part of a sale whose rest is still open: the sale is reduced by it
		Delivery rest = delivery(slipper(), 5);
		// Of 5, 2 are shipped as a part delivery, and that new delivery is reversed by reducing
		// the sale, which leaves 5 − 2 = 3 on the sale position.
		storno(process(rest, "2", "Als Teillieferung abschliessen", true), "Auftrag reduzieren");
		assertEquals(0, new BigDecimal(3).compareTo(Backend.read(Sale.class, rest.sale.id).positions.get(0).qty));

		// a part of a sale whose rest is delivered too: the sale is closed
		Delivery all = delivery(slipper(), 5);
		Delivery first = process(all, "2", "Als Teillieferung abschliessen", true);
		// The rest of 3 is shipped from the original delivery before the first part is reversed,
		// so nothing stays open and the sale closes.
		process(all, "3", "Abschliessen");
		storno(first, "Auftrag abschliessen");
		assertEquals(Sale.SaleStatus.closed, Backend.read(Sale.class, all.sale.id).status);
	}

	@Test
	public void deleteDelivery() {
		// the quantities go to the other open delivery of the sale
		Delivery delivery = delivery(slipper(), 5);
		// The 2 split off go back to the original delivery, which holds 5 again and is left as the
		// sale's only delivery.
		delete(part(delivery, "2"), "Positionen zu anderer Lieferung");
		assertEquals(List.of(delivery.id), Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale)).stream().map(d -> d.id).toList());
		assertEquals(0, new BigDecimal(5).compareTo(Backend.read(Delivery.class, delivery.id).positions.get(0).qty));

		// or are taken off the sale
		delete(part(delivery, "2"), "Auftrag reduzieren");
		// After a second split the original holds 3. Dropping the part of 2 from the sale cuts the
		// position from 5 to 3, and one delivery is left.
		assertEquals(0, new BigDecimal(3).compareTo(Backend.read(Sale.class, delivery.sale.id).positions.get(0).qty));
		assertEquals(1, Backend.count(Delivery.class, By.field(Delivery.$.sale, delivery.sale)));
	}

	/**
	 * Reverses a delivery with the given procedure; the returned goods are booked to the first
	 * option of the selection captioned Lager.
	 */
	private void storno(Delivery delivery, String stornoAction) {
		client.open("/delivery/" + delivery.id).click(STORNO);
		// the goods come back to the stock "Lager", the first of the form's stock choices
		Map<?, ?> stock = client.find(m -> "Lager".equals(m.get("caption")) && m.get("options") instanceof Map).get(0);
		client.choose("Vorgehen", stornoAction);
		client.send(Map.of("changedValue", Map.of(stock.get("id"), ((Map<?, ?>) stock.get("options")).keySet().iterator().next()))).click("Ok");
	}

	/**
	 * Deletes a delivery, with the procedure choosing what becomes of its positions.
	 */
	private void delete(Delivery delivery, String deleteAction) {
		client.open("/delivery/" + delivery.id).click(DELETE);
		client.choose("Vorgehen", deleteAction).click("Ok");
	}

	// splits a delivery in its editor; the new one holds the quantity
	private Delivery part(Delivery delivery, String qty) {
		client.open("/delivery/" + delivery.id).click(EDIT).click("Teillieferung");
		client.set("Menge Teillieferung", qty).click("Ok");
		return newest(delivery);
	}

	/**
	 * Returns the sale's delivery with the largest id; part and process take this to be the
	 * delivery that was just created.
	 */
	private static Delivery newest(Delivery delivery) {
		return Backend.find(Delivery.class, By.field(Delivery.$.sale, delivery.sale)).stream().max((a, b) -> a.id.compareTo(b.id)).get();
	}

	// ships the delivery from its page
	private Delivery process(Delivery delivery, String qty, String closingAction) {
		return process(delivery, qty, closingAction, false);
	}

	/**
	 * With part set, returns the delivery created by the partial closing. Otherwise it returns the
	 * delivery as read back after shipping.
	 */
	private Delivery process(Delivery delivery, String qty, String closingAction, boolean part) {
		client.open("/delivery/" + delivery.id).click(PROCESS);
		client.choose("Abschluss", closingAction).set("Menge", qty).click("Ok");
		return part ? newest(delivery) : Backend.read(Delivery.class, delivery.id);
	}

	private static BigDecimal stock(String stock) {
		// Adds up the slipper's StockQty rows in stocks with this name, giving zero when there is
		// none.
		return Backend.find(StockQty.class, By.field(StockQty.$.article, slipper())).stream().filter(q -> q.stock.name.equals(stock)).map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}

	// a delivery order, saved as the sale creator does; paid by batch invoice, so no invoice is made yet
	static Delivery delivery(Article article, int qty) {
		// The customer comes from the demo data, found by name; get(0) fails if it is missing.
		Person school = Backend.find(Person.class, By.field(Person.$.name, "Tanzschule Rhythmus GmbH")).get(0);
		Sale sale = new Sale();
		sale.init(school);
		sale.saleType = Sale.SaleType.delivery;
		sale.paymentType = Person.PaymentType.batch;
		sale.account = Sale.getAccountSelection(sale.paymentType);
		sale.address = school.address.toLine();
		SalePosition position = new SalePosition();
		position.sale = sale;
		position.setArticle(article, BigDecimal.valueOf(qty));
		// The position is added with addPosition before the sale creator transaction saves the
		// sale and creates its delivery. The first delivery found for the saved sale is returned.
		BusinessPosition.addPosition(sale.positions, position);
		sale = Backend.execute(new SaleCreator.SaleCreatorTransaction(sale));
		return Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
	}

	static Article slipper() {
		// Read anew on each call, so the helpers see the stored article.
		return Backend.find(Article.class, By.field(Article.$.name, "Ballettschläppchen Leder")).get(0);
	}
}

package lish.backend.stock;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.WebClient;
import lish.frontend.purchase.ProcessIntakeEditor;
import lish.frontend.purchase.PurchaseTest;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.stock.ArticleCharge;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;
import org.minimalj.util.CloneHelper;

public class ProcessIntakeTest extends LisheaneTest {
	static {
		// the intake editor needs the role "purchase": dev mode's Dev user has every role
		System.setProperty("MjDevMode", "true");
	}

	@Test
	public void partIntakeThenRestClosesThePurchase() {
		Article article = PurchaseTest.article("Latte", "3.00", null);
		Purchase purchase = PurchaseTest.purchase(PurchaseTest.supplier("Latten AG"), article, 10, Purchase.PurchaseStatus.open);

		// the editor's save with "close as part": 4 of 10 arrive
		Intake intake = processing(PurchaseTest.intakeOf(purchase));
		intake.positions.get(0).qty = new BigDecimal(4);
		Backend.execute(new ProcessIntakeEditor.CreatePartIntakeTransaction(intake.postProcess()));
		assertEquals(Purchase.PurchaseStatus.partly, Backend.read(Purchase.class, purchase.id).status);
		assertEquals(0, new BigDecimal(4).compareTo(stock(article)));
		Intake rest = Backend.read(Intake.class, intake.id);
		assertEquals(Intake.IntakeStatus.open, rest.status);
		assertEquals(0, new BigDecimal(6).compareTo(rest.positions.get(0).qty));

		// the rest arrives and is closed
		Backend.execute(new ProcessIntakeTransaction(processing(rest).postProcess()));
		assertEquals(Purchase.PurchaseStatus.closed, Backend.read(Purchase.class, purchase.id).status);
		assertEquals(0, BigDecimal.TEN.compareTo(stock(article)));
	}

	@Test
	public void intakeWithChargeAndSerialNumbers() {
		Article article = PurchaseTest.article(articleBase(), "Motor", "150.00");
		Purchase purchase = PurchaseTest.purchase(PurchaseTest.supplier("Motoren AG"), article, 2, Purchase.PurchaseStatus.open);

		Intake intake = processing(PurchaseTest.intakeOf(purchase));
		IntakePosition position = intake.positions.get(0);
		position.articleCharge.charge = "C-7";
		position.serialNumbers = List.of("S-1", "S-2");
		Backend.execute(new ProcessIntakeTransaction(intake.postProcess()));

		List<StockQty> stockQtys = Backend.find(StockQty.class, By.field(StockQty.$.article, article));
		assertEquals(2, stockQtys.size());
		for (StockQty stockQty : stockQtys) {
			assertEquals("C-7", stockQty.articleCharge.charge);
			assertTrue(List.of("S-1", "S-2").contains(stockQty.articleCharge.serialNumber));
			assertEquals(0, BigDecimal.ONE.compareTo(stockQty.qty));
		}
		assertEquals(Intake.IntakeStatus.closed, Backend.read(Intake.class, intake.id).status);
	}

	@Test
	public void addedLineOfACharge() {
		ArticleBase articleBase = articleBase();
		articleBase.serialNumberHandling = ArticleBase.SerialNumberHandling.none;
		Article article = PurchaseTest.article(articleBase, "Farbe", "20.00");
		Purchase purchase = PurchaseTest.purchase(PurchaseTest.supplier("Farben AG"), article, 10, Purchase.PurchaseStatus.open);

		// in the editor 4 of the 10 arrive on the first line, the added line starts with the rest
		WebClient client = PurchaseTest.client().open("/intake/" + PurchaseTest.intakeOf(purchase).id).click("Wareneingang erfassen");
		client.set("Menge", "4").click("Zeile hinzufügen");
		List<Map<?, ?>> fields = client.find(m -> Boolean.TRUE.equals(m.get("editable")));
		assertEquals("6", fields.get(fields.size() - 1).get("value"));

		// the first line receives nothing, the added line 4 of another charge
		Intake intake = processing(PurchaseTest.intakeOf(purchase));
		intake.positions.get(0).qty = BigDecimal.ZERO;
		IntakePosition added = CloneHelper.clone(intake.positions.get(0));
		added.id = null;
		added.qty = new BigDecimal(4);
		added.articleCharge.charge = "C-8";
		intake.positions.add(added);
		Backend.execute(new ProcessIntakeEditor.CreatePartIntakeTransaction(intake.postProcess()));
		assertEquals(0, new BigDecimal(6).compareTo(Backend.read(Intake.class, intake.id).positions.get(0).qty));
		assertEquals(0, new BigDecimal(4).compareTo(stock(article)));
	}

	private static ArticleBase articleBase() {
		ArticleBase articleBase = CloneHelper.clone(PurchaseTest.article("Vorlage", "1.00", null).articleBase);
		articleBase.id = null;
		articleBase.stockHandling = ArticleBase.StockHandling.qtyAndCharge;
		articleBase.serialNumberHandling = ArticleBase.SerialNumberHandling.inStock;
		return articleBase;
	}

	/**
	 * The intake as the process editor prepares it (a charge for charged articles, the stock).
	 */
	private static Intake processing(Intake intake) {
		intake = CloneHelper.clone(intake);
		intake.status = Intake.IntakeStatus.closed;
		intake.toStock = Settings.get().rootStock;
		for (IntakePosition position : intake.positions) {
			if (position.purchasePosition.article.articleBase.hasCharges()) {
				position.articleCharge = new ArticleCharge();
				position.articleCharge.article = position.purchasePosition.article.getUnpackedArticle();
			}
		}
		return intake;
	}

	private static BigDecimal stock(Article article) {
		return Backend.find(StockQty.class, By.field(StockQty.$.article, article)).stream().map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
	}
}

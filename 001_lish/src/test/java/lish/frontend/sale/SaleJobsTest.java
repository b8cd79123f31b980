package lish.frontend.sale;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import lish.LisheaneTest;
import lish.WebClient;
import lish.backend.dev.TanzshopDataCreator;
import lish.model.article.Article;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class SaleJobsTest extends LisheaneTest {
	static {
		System.setProperty("MjDevMode", "true");
	}

	private final WebClient client = new WebClient().login("Dev", "1234");

	@BeforeAll
	public static void demoData() {
		Backend.execute(new TanzshopDataCreator());
	}

	@Test
	public void paymentIsBookedOnInvoice() {
		Invoice invoice = Backend.find(Invoice.class, By.ALL).stream().filter(i -> i.getValueOpen().signum() > 0).findFirst().get();
		client.open("/invoice/" + invoice.id).click("'PaymentEditModel' bearbeiten");
		OfferJobsTest.choose(client, "'PaymentEditModel.account'", "1020 - Bank");
		client.set("'PaymentEditModel.amount'", "100.00").click("Ok");

		assertEquals(0, new BigDecimal("277.60").compareTo(Backend.read(Invoice.class, invoice.id).getValueOpen()));
	}

	@Test
	public void deliveryIsShippedFromStock() {
		Sale sale = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.delivery)).get(0);
		client.open("/sale/" + sale.id).click("'ProcessSaleDeliveryAction'");
		java.util.List<String> qty = ids("Menge");
		OfferJobsTest.choose(client, "'Delivery.closingAction'", "close");
		client.send(java.util.Map.of("changedValue", java.util.Map.of(qty.get(0), "4")));
		client.send(java.util.Map.of("changedValue", java.util.Map.of(qty.get(1), "2")));
		client.click("Ok");

		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		assertEquals(Delivery.DeliveryStatus.closed, delivery.status);
		// 10 slippers were bought, 4 are shipped
		Article slipper = Backend.find(Article.class, By.field(Article.$.name, "Ballettschläppchen Leder")).get(0);
		BigDecimal stock = Backend.find(StockQty.class, By.ALL).stream().filter(q -> q.article.id.equals(slipper.id)).map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		assertEquals(0, new BigDecimal(6).compareTo(stock));
	}

	// the fields of the rows carry the same caption
	private java.util.List<String> ids(String caption) {
		java.util.List<String> ids = new java.util.ArrayList<>();
		collect(org.minimalj.frontend.impl.json.JsonReader.read(client.output()), caption, ids);
		return ids;
	}

	private static void collect(Object o, String caption, java.util.List<String> ids) {
		if (o instanceof java.util.Map<?, ?> m) {
			if ((caption.equals(m.get("caption")) || caption.equals(m.get("name"))) && "TextField".equals(m.get("type"))) {
				ids.add((String) m.get("id"));
			}
			m.values().forEach(v -> collect(v, caption, ids));
		} else if (o instanceof java.util.List<?> l) {
			l.forEach(v -> collect(v, caption, ids));
		}
	}
}

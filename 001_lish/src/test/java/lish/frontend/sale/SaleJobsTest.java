/*
 * Drives the sale pages through the test client against the demo data. One test books a payment on
 * an open invoice and reads back its open value. The other ships a delivery sale from its page and
 * checks the delivery status and the stock left of one article.
 */
package lish.frontend.sale;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import lish.DemoDataTest;
import lish.model.article.Article;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Sale;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.repository.query.By;

public class SaleJobsTest extends DemoDataTest {

	@Test
	public void paymentIsBookedOnInvoice() {
		// Takes the first invoice with a positive open value; get() fails the test if the demo
		// data has none.
		Invoice invoice = Backend.find(Invoice.class, By.ALL).stream().filter(i -> i.getValueOpen().signum() > 0).findFirst().get();
		client.open("/invoice/" + invoice.id).click("Zahlung erfassen");
		client.choose("Konto", "1020 - Bank");
		client.set("Zahlung", "100.00").click("Ok");

		// Paying 100.00 must leave 277.60 open, so the invoice picked had 377.60 open. compareTo
		// is used because equals would also compare the scale.
		assertEquals(0, new BigDecimal("277.60").compareTo(Backend.read(Invoice.class, invoice.id).getValueOpen()));
	}

	@Test
	public void deliveryIsShippedFromStock() {
		Sale sale = Backend.find(Sale.class, By.field(Sale.$.saleType, Sale.SaleType.delivery)).get(0);
		List<String> page = client.open("/sale/" + sale.id).ids("Menge");
		client.click("Liefern");
		// the fields of the rows carry the same caption as the quantities of the sale's page
		List<String> qty = client.ids("Menge").stream().filter(id -> !page.contains(id)).toList();
		client.choose("Abschluss", "Abschliessen");
		client.change(qty.get(0), "4");
		client.change(qty.get(1), "2");
		client.click("Ok");

		Delivery delivery = Backend.find(Delivery.class, By.field(Delivery.$.sale, sale)).get(0);
		assertEquals(Delivery.DeliveryStatus.closed, delivery.status);
		// 10 slippers were bought, 4 are shipped
		Article slipper = Backend.find(Article.class, By.field(Article.$.name, "Ballettschläppchen Leder")).get(0);
		// Sums the slipper quantities over every stock, so the expected 6 holds wherever the
		// slippers lie.
		BigDecimal stock = Backend.find(StockQty.class, By.ALL).stream().filter(q -> q.article.id.equals(slipper.id)).map(q -> q.qty).reduce(BigDecimal.ZERO, BigDecimal::add);
		assertEquals(0, new BigDecimal(6).compareTo(stock));
	}
}

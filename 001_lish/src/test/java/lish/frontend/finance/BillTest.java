package lish.frontend.finance;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import lish.LisheaneTest;
import lish.frontend.purchase.BillCancellationCreator;
import lish.frontend.purchase.PurchaseTest;
import lish.model.finance.Account;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;
import lish.model.sale.Invoice;

import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;

public class BillTest extends LisheaneTest {

	@Test
	public void recordAndCancelABillWithoutPositions() {
		// as the bill creator of the kind "niu" prepares it
		Bill bill = new Bill();
		bill.init(PurchaseTest.supplier("Büro AG"));
		bill.status = Invoice.InvoiceStatus.open;
		bill.purchases = new java.util.ArrayList<>();
		bill.initTotalPosition();
		BillTotalPosition total = bill.totalPositions.get(0);
		total.account = Account.get().expenseService;
		total.valueInclVat = new BigDecimal("108.10");
		total.valueExclVat = new BigDecimal("100.00");
		total.vatPercent = new BigDecimal("8.1");
		bill = Backend.execute(new BillCreator.BillCreatorTransaction(bill));
		assertEquals(Invoice.InvoiceStatus.open, Backend.read(Bill.class, bill.id).status);

		Backend.execute(new BillCancellationCreator.BillCancellationTransaction(Backend.read(Bill.class, bill.id)));
		assertEquals(Invoice.InvoiceStatus.cancelled, Backend.read(Bill.class, bill.id).status);
	}
}

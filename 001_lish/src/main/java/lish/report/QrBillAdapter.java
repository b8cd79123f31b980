/*
 * Adds a Swiss QR payment slip to an invoice PDF. createBill fills a Bill from the invoice, the
 * bank account's IBAN and the creditor address in Settings, choosing a QR or creditor reference
 * from the invoice number's trailing digits. addQr then draws that bill onto a new last page of
 * the given PDF bytes and returns the enlarged document. Both address strings are parsed into the
 * application's address model and then mapped to the library's address.
 */
package lish.report;

import java.io.IOException;

import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.finance.BankAccount;
import lish.model.sale.Invoice;

import net.codecrete.qrbill.canvas.PDFCanvas;
import net.codecrete.qrbill.generator.Address;
import net.codecrete.qrbill.generator.Bill;
import net.codecrete.qrbill.generator.BillFormat;
import net.codecrete.qrbill.generator.GraphicsFormat;
import net.codecrete.qrbill.generator.Language;
import net.codecrete.qrbill.generator.OutputSize;
import net.codecrete.qrbill.generator.Payments;
import net.codecrete.qrbill.generator.QRBill;

import org.jetbrains.annotations.NotNull;

public class QrBillAdapter {
		
	/**
	 * The format argument is not used in building the bill. An IOException from the canvas is
	 * rethrown unchecked.
	 */
	public static byte[] addQr(byte[] pdf, Invoice invoice, @NotNull BankAccount bankAccount, DocumentPrintFormat format) {
		Bill bill = createBill(invoice, bankAccount);
		// The bill is drawn on a new page added at the end of the given PDF.
		try (PDFCanvas canvas = new PDFCanvas(pdf, PDFCanvas.NEW_PAGE_AT_END)) {
			QRBill.draw(bill, canvas);
			return canvas.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private static Bill createBill(Invoice invoice, BankAccount bankAccount) {
		Settings settings = Settings.get();

		Bill bill = new Bill();
		
		bill.getFormat().setLanguage(Language.DE);
		bill.getFormat().setOutputSize(OutputSize.QR_CODE_ONLY);
		
		bill.setAccount(bankAccount.iban);
		bill.setAmount(invoice.value);
		bill.setCurrency(invoice.currency);

		Address creditor = convertAddress(settings.postal);
		bill.setCreditor(creditor);

		// the trailing digits of the invoice number form the creditor reference
		String number = invoice.number;
        int i;
		// The loop walks back from the end while the preceding character is a digit. For
		// "RE-2024-0042" it stops at i=8, giving "0042"; a number ending in a non-digit yields an
		// empty string.
		for (i = number.length(); i > 0 && Character.isDigit(number.charAt(i - 1)); i--) {
        }
        String invoiceNumberDigits = invoice.number.substring(i);
		// a QR-IBAN takes only a QR reference
		if (Payments.isQRIBAN(bankAccount.iban.replace(" ", ""))) {
			bill.createAndSetQRReference(invoiceNumberDigits);
		} else {
			bill.createAndSetCreditorReference(invoiceNumberDigits);
		}
		
		bill.setUnstructuredMessage("Rechnung " + invoice.number);
		
		Address debtor = convertAddress(invoice.address);
		bill.setDebtor(debtor);

		// Settings
		BillFormat format = new BillFormat();
		format.setGraphicsFormat(GraphicsFormat.SVG);
		format.setOutputSize(OutputSize.A4_PORTRAIT_SHEET);
		format.setLanguage(Language.DE);
		bill.setFormat(format);


		return bill;
	}

	private static Address convertAddress(String addressString) {
		lish.model.address.Address address = lish.model.address.Address.of(addressString);
		return convertAddress(address);
	}

	/**
	 * The library address gets the names, the street as line one and zip plus city as line two,
	 * making it a combined-lines address; country becomes the country code.
	 */
	private static Address convertAddress(lish.model.address.Address address) {
		Address result = new Address();
		result.setName(address.names);
		result.setAddressLine1(address.street);
		result.setAddressLine2(address.getZipCity());
		result.setCountryCode(address.country);
		return result;
	}
	
}

/*
 * Creates purchase bills through a document editor in one of four modes. The mode decides the
 * resource name, the title, how the new bill is prefilled and whether an import action is offered.
 * Saving runs BillCreatorTransaction on the backend, which saves the bill, runs
 * AccountInvoiceTransaction on it, and books stock intake for the first linked purchase. It also
 * writes an attached file into the document directory. The import action closes this editor and
 * starts BillImportCreator with the uploaded file and an optional OCR extract.
 */
package lish.frontend.finance;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.finance.AccountInvoiceTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.backend.sync.ExpenseImport;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.document.DocumentEditor;
import lish.frontend.util.LisheaneForm;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.finance.VatSpeciality;
import lish.model.purchase.Bill;
import lish.model.purchase.BillPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Invoice;
import lish.model.stock.ArticleCharge;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.UploadFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.resources.Resources;

public class BillCreator extends DocumentEditor<Bill, BillPosition> {

	protected final BillCreatorType billCreatorType;
	
	
	public static enum BillCreatorType {
		basedOnPurchase,
		imprt,
		niu,
		niuWithPositions
	}
	
	public BillCreator(BillCreatorType billCreatorType) {
		super(Bill.$, BillPosition.$);
		// The mode is required because every mode check in this class compares against it.
		this.billCreatorType = Objects.requireNonNull(billCreatorType);
	}
	
	@Override
	public int getHeight() {
		return 700;
	}
	

	@Override
	protected boolean accept(Class<? extends Document<?, ?>> documentClass, DocumentStatus status) {
		// Purchases can be chosen as the source only once they are past draft and not cancelled;
		// other document classes use the inherited rule.
		if (documentClass == Purchase.class) {
			return status != DocumentStatus.draft && status != DocumentStatus.cancelled;
		} else {
			return super.accept(documentClass, status);
		}
	}
	
	@Override
	public boolean isEnabled() {
		// Only basedOnPurchase depends on the inherited enabling, which involves the selection;
		// every other mode is always enabled.
		return billCreatorType != BillCreatorType.basedOnPurchase || super.isEnabled();
	}

	@Override
	public Document<?, ?> getSelectedDocument() {
		// Other modes ignore any selection, so a bill is never tied to a purchase unless it is
		// based on one.
		if (billCreatorType == BillCreatorType.basedOnPurchase) {
			return super.getSelectedDocument();
		} else {
			return null;
		}
	}
	
	@Override
	protected String getResourceName() {
		// For the niu mode this tries "BillCreator.niu" and falls back to the default resource
		// name when no such resource exists.
		String name = "BillCreator." + billCreatorType.name();
		if (Resources.isAvailable(name)) {
			return name;
		}
		return super.getResourceName();
	}
	
	@Override
	public String getTitle() {
		if (billCreatorType == BillCreatorType.basedOnPurchase) {
			// Inserts the number of the selected purchase into the title text; in this mode a
			// selected document is expected.
			return MessageFormat.format(Resources.getString("BillCreator.basedOnPurchase.title"), getSelectedDocument().number);
		} else {
			return super.getTitle();
		}
	}
	
	@Override
	protected Form<Bill> createForm() {
		return new BillForm(this);
	}
	
	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		super.initializeObject(bill, isNew);
		// Every mode starts with gross prices, no VAT percentage, input tax on material and
		// services, and an empty purchase list.
		bill.pricesInclVat = true;
		bill.vatPercent = null;
		bill.vatSpeciality = VatSpeciality.inputTaxMaterialAndServices;
		bill.purchases = new ArrayList<>();
		if (billCreatorType == BillCreatorType.basedOnPurchase) { // means: based upon / out of one purchase
			Document<?,?> selectedDocument = super.getSelectedDocument();
			// A selected Purchase both links the bill and copies data through from; any other
			// selection only initializes empty purchase links.
			if (selectedDocument instanceof Purchase purchase) {
				bill.initPurchases(purchase);
				bill.from(purchase);
			} else {
				bill.initPurchases();
			}
		} else if (billCreatorType == BillCreatorType.niu || billCreatorType == BillCreatorType.niuWithPositions) {
			// Both niu modes start with a total position, and niuWithPositions also gets purchase
			// links; imprt gets no further setup here.
			bill.initTotalPosition();
			if (billCreatorType == BillCreatorType.niuWithPositions) {
				bill.initPurchases();
			}
		}
	}
	
	@Override
	protected void initializePositions(Bill bill, boolean isNew) {
		// not needed here
	}
	
	@Override
	protected List<Action> createAdditionalActions() {
		// The file import action is offered in every mode except imprt.
		if (billCreatorType != BillCreatorType.imprt) {
			return List.of(new ImportBillFileCreator());
		} else {
			return List.of();
		}
	}
	
	@Override
	protected void validateDocument(Bill document, List<ValidationMessage> validationMessages) {
		Validation.validateNotEmpty(document, validationMessages, document.getKeys().getDocumentStatus());
		validatePersonNotEmpty(document, validationMessages);
		validateDate(document, validationMessages);
		// A bill saved as paid must name the account it was paid from.
		if (document.status == Invoice.InvoiceStatus.paid) {
			Validation.validateNotEmpty(document, validationMessages, Bill.$.account);
		}
	}
	
	@Override
	protected Bill save(Bill document) {
		return Backend.execute(new BillCreatorTransaction(document)); 
	}
	
	@Override
	protected void finished(Bill document) {
		Frontend.show(new BusinessDocumentPage(document, List.of()));
	}

	public static class ImportBillFileEditModel {
		
		public static final ImportBillFileEditModel $ = Keys.of(ImportBillFileEditModel.class);
		
		public Frontend.NamedFile file;
		
		@NotEmpty
		@Enabled("hasGeminiApiKey")
		public Boolean ocr = ExpenseImport.hasGeminiApiKey();
		
		public boolean hasGeminiApiKey() {
			return ExpenseImport.hasGeminiApiKey();
		}
	}

	private class ImportBillFileCreator extends Editor.NewObjectEditor<ImportBillFileEditModel> {

		@Override
		protected Form<ImportBillFileEditModel> createForm() {
			LisheaneForm<ImportBillFileEditModel> form = new LisheaneForm<>(true, 1, 200);
			form.line(new UploadFormElement(ImportBillFileEditModel.$.file, true));
			form.line(ImportBillFileEditModel.$.ocr);
			return form;
		}
		
		@Override
		protected ImportBillFileEditModel save(ImportBillFileEditModel result) {
			// The extract stays null when OCR is off, and BillImportCreator then receives only the
			// file.
			ExpenseImport.ExpenseImportExtract extract = null;
			if (result.ocr) {
				extract = ExpenseImport.ExpenseImportExtract.extract(result.file);
			}
			// closes the surrounding bill editor, not this one
			BillCreator.this.cancel();
			new BillImportCreator(result.file, extract).run();
			return result;
		}

	}

	
	public static class BillCreatorTransaction extends SaveDocumentTransaction<Bill, BillPosition> {
		private static final long serialVersionUID = 1L;

		public BillCreatorTransaction(Bill bill) {
			super(bill);
		}

		@Override
		protected Bill postProcess(Bill document, Object id) {
			// Gives the saved document dbo's account before AccountInvoiceTransaction runs on it.
			document.account = dbo.account;
			document = new AccountInvoiceTransaction<>(document).execute();
			
			// Intake is booked only from the first linked purchase, for positions that have an
			// article and a non-empty intake quantity, into dbo.toStock.
			if (dbo.hasIntake()) {
				Purchase purchase = dbo.purchases.get(0).purchase;
				for (PurchasePosition position : purchase.positions) {
					if (position.article != null && !EmptyObjects.isEmpty(position.qtyIntake)) {
						StockTrxTransaction trxTransaction = new StockTrxTransaction();
						trxTransaction.type = StockTrxType.purchase;
						trxTransaction.toArticle = position.article;
						trxTransaction.toQty = position.qtyIntake;
						trxTransaction.toStock = dbo.toStock;
						// A specific id becomes an ArticleCharge holding only that id, which links
						// the stock booking to that charge.
						if (position.specificId != null) {
							trxTransaction.articleCharge = new ArticleCharge();
							trxTransaction.articleCharge.id = position.specificId;
						}
						trxTransaction.purchasePosition = position;
						trxTransaction.execute();
					}
				}
			}
			
			if (dbo.file != null) {
				// The file is written only if getDirectory yields a directory; otherwise the
				// upload is skipped without error.
				document.getDirectory(true).ifPresent(directory -> {
					File file = new File(directory, dbo.file.name);
					Path base = directory.toPath().toAbsolutePath().normalize();
					Path target = file.toPath().toAbsolutePath().normalize();
					// Rejects names that resolve outside the document directory or to the
					// directory itself; for example "../x.pdf" normalizes to the parent directory
					// and throws IllegalArgumentException.
					if (!target.startsWith(base) || target.equals(base)) {
						throw new IllegalArgumentException("Invalid file name: " + dbo.file.name);
					}
					try {
						Files.write(file.toPath(), dbo.file.content);
					} catch (IOException e) {
						// Write failures are rethrown unchecked, so they abort the transaction
						// instead of being ignored.
						throw new RuntimeException(e);
					}
				});
			}
			
			return document;
		}
	}

}

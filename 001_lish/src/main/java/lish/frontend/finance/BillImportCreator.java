package lish.frontend.finance;

import java.util.Objects;

import lish.backend.sync.ExpenseImport;
import lish.model.purchase.Bill;

import org.minimalj.frontend.Frontend;

/**
 * Bill from an imported file: the file is kept with the bill and shown as preview. The values the
 * text recognition found are filled in, the supplier only when a new person is created (BillForm).
 */
public class BillImportCreator extends BillCreator {

	// The size ExpenseImport renders the first page with for the preview
	private static final int PREVIEW_SIZE = 150;

	private final Frontend.NamedFile file;
	final ExpenseImport.ExpenseImportExtract expenseImportExtract;

	/**
	 * @param expenseImportExtract null when no text recognition was done
	 */
	public BillImportCreator(Frontend.NamedFile file, ExpenseImport.ExpenseImportExtract expenseImportExtract) {
		super(BillCreatorType.imprt);
		this.file = Objects.requireNonNull(file);
		this.expenseImportExtract = expenseImportExtract;
	}

	@Override
	protected void initializeObject(Bill bill, boolean isNew) {
		// The super call comes first, so the file, the preview and the extracted values overwrite
		// its defaults.
		super.initializeObject(bill, isNew);
		bill.file = file;
		bill.preview = ExpenseImport.extractPreview(file, PREVIEW_SIZE);
		// Without text recognition the bill only gets the file and the preview, and the other
		// values are entered by hand.
		if (expenseImportExtract != null) {
			expenseImportExtract.mapTo(bill);
		}
		// as a bill created by hand, the import starts with one total line at least
		if (bill.totalPositions.isEmpty()) {
			bill.initTotalPosition();
		}
	}

}

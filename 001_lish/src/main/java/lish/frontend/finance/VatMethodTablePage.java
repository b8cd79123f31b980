package lish.frontend.finance;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.backend.finance.AccountInvoiceTransaction;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.query.FieldOperator;
import org.minimalj.transaction.Isolation;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.EqualsHelper;

/**
 * The VAT methods with the date they apply from. Saving one books the invoices and bills from that
 * date again, as their VAT depends on the method.
 */
public class VatMethodTablePage extends SimpleTableEditorPage<VatMethod> {

	/**
	 * Only new and edit are offered, so stored methods are changed but never removed from this
	 * table.
	 */
	@Override
	public List<Action> getTableActions() {
		return Arrays.asList(new TableNewObjectEditor(), new TableEditor());
	}

	@Override
	protected Object[] getColumns() {
		return new Object[] { VatMethod.$.vatMethodType, VatMethod.$.rate, VatMethod.$.from, VatMethod.$.to, VatMethod.$.department };
	}

	@Override
	protected List<VatMethod> load() {
		// Copied into an ArrayList so the result can be sorted in place.
		List<VatMethod> vatMethods = new ArrayList<>(Backend.find(VatMethod.class, By.all()));
		// Same order as VatMethod.get: a method without start date applies from the beginning.
		vatMethods.sort(Comparator.comparing(v -> v.from, Comparator.nullsFirst(Comparator.<LocalDate>naturalOrder())));
		// A method ends the day before the next one of the same department starts.
		for (int i = 0; i < vatMethods.size(); i++) {
			VatMethod vatMethod = vatMethods.get(i);
			// The end is the day before the start of the next dated method of the same department
			// in the sorted list. Example: methods from 1 January and 1 April give the first an
			// end of 31 March. The last one gets null, which means open-ended.
			vatMethod.to = vatMethods.stream().skip(i + 1).filter(v -> v.from != null && EqualsHelper.equalsById(v.department, vatMethod.department)).findFirst().map(v -> v.from.minusDays(1)).orElse(null);
		}
		return vatMethods;
	}

	@Override
	protected Form<VatMethod> createForm(boolean editable, boolean newObject) {
		Form<VatMethod> form = new Form<>(editable, 2);
		form.line(VatMethod.$.vatMethodType, VatMethod.$.rate);
		form.line(VatMethod.$.from, VatMethod.$.department);
		return form;
	}

	@Override
	protected VatMethod save(VatMethod vatMethod) {
		return save(vatMethod, null);
	}

	@Override
	protected VatMethod save(VatMethod vatMethod, VatMethod originalVatMethod) {
		// Only the previous start date is passed on, because the transaction needs it to widen the
		// range of documents booked again.
		return Backend.execute(new SaveVatMethodTransaction(vatMethod, originalVatMethod != null ? originalVatMethod.from : null));
	}

	/**
	 * When the start date moves, the documents from the earlier of the two dates are affected.
	 */
	@Isolation(Isolation.Level.SERIALIZABLE)
	public static record SaveVatMethodTransaction(VatMethod vatMethod, LocalDate previousFrom) implements Transaction<VatMethod> {
		private static final long serialVersionUID = 1L;

		@Override
		public VatMethod execute() {
			boolean isNew = vatMethod.id == null;
			// Kept apart because a new method gets its id only from insert.
			Object id = vatMethod.id;
			if (isNew) {
				id = insert(vatMethod);
			} else {
				update(vatMethod);
			}
			LocalDate from = vatMethod.from;
			// For a stored method, the previous start is used when it is earlier. Example: moved
			// from 1 March to 1 May, documents from 1 March are booked again. A null previous
			// start books all documents again.
			if (!isNew && (from == null || previousFrom == null || previousFrom.isBefore(from))) {
				from = previousFrom;
			}
			// Called directly, so the rebooking runs as part of this save.
			new UpdateInvoiceAndBillTransaction(from).execute();
			// Read back so the caller gets the stored method with its id.
			return read(VatMethod.class, id);
		}
	}

	/**
	 * Books the open and paid invoices and bills dated from the given day (all without a date) again
	 * with the VAT method valid now; AccountInvoiceTransaction cancels only the bookings that
	 * change.
	 */
	@Isolation(Isolation.Level.SERIALIZABLE)
	public static record UpdateInvoiceAndBillTransaction(LocalDate from) implements Transaction<Void> {
		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			update(Invoice.class, Invoice.$.status, Invoice.$.date);
			update(Bill.class, Bill.$.status, Bill.$.date);
			return null;
		}

		private <T extends FinancialDocument<?, ?>> void update(Class<T> clazz, Invoice.InvoiceStatus statusKey, LocalDate dateKey) {
			// AccountInvoiceTransaction books only these two states
			Criteria criteria = By.field(statusKey, Invoice.InvoiceStatus.open).or(By.field(statusKey, Invoice.InvoiceStatus.paid));
			// Without a start date, every open or paid document is booked again.
			if (from != null) {
				criteria = By.field(dateKey, FieldOperator.greaterOrEqual, from).and(criteria);
			}
			for (T document : find(clazz, criteria)) {
				new AccountInvoiceTransaction<>(document, true).execute();
			}
		}
	}

}

package lish.model.document;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.document.Calculation;
import lish.model.address.Address;
import lish.model.admin.User;
import lish.model.finance.DunningLevel;
import lish.model.person.PersonView;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.stock.Relocation;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.resources.Resources;

/**
 * One row in the lists of documents. DocumentLoader reads it with one query over the table of a
 * document class: the fields carry the names of the document columns. Rows of other kinds
 * (account and stock transactions, contacts, emails) are filled by hand, so it is no Minimal-J
 * view of one class.
 */
public class DocumentView {
	public static final DocumentView $ = Keys.of(DocumentView.class);

	public Integer id;

	public DocumentType documentType;

	@Size(32)
	public String number;

	public DocumentStatus status;

	public LocalDateTime lastUpdate;

	public LocalDate date;

	@Size(1023)
	public String address;

	@Size(1023)
	public String note;

	public PersonView customer;

	public PersonView supplier;

	@Size(3)
	public String currency;

	@Decimal(2)
	public BigDecimal value;

	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;

	@Size(255)
	public String subject;

	@Decimal(2)
	public BigDecimal valuePaid;

	public LocalDate dueDate;

	public DunningLevel dunningLevel;

	public User user;

	public Sale.SaleType saleType;

	@Decimal(2)
	public BigDecimal valueInvoiced;

	public StockTrxType stockTrxType;

	@Size(255)
	public String getDocumentTypeName() {
		// The key object answers with a method key, so the type name can be a list column.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentTypeName");
		// the constants carry the class names, so the resource is the one of the class
		return documentType != null ? Resources.getString(documentType.name()) : null;
	}

	@Size(255)
	public String getNames() {
		// The key lists address because the derived value depends on it.
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "names", address);
		return Address.of(address).names;
	}

	@Size(255)
	public String getStreet() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "street", address);
		return Address.of(address).street;
	}

	@Size(255)
	public String getZipCity() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "zipCity", address);
		return Address.of(address).getZipCity();
	}

	@Decimal(2)
	public BigDecimal getValueOpen() {
		if (Keys.isKeyObject(this)) return Keys.methodOf(this, "valueOpen", value, valuePaid, status);
		// A cancelled document owes nothing, whatever was paid. Example: value 100.00 and paid
		// 30.00 give 70.00; cancelled gives 0.
		return status == DocumentStatus.cancelled ? BigDecimal.ZERO : Calculation.subtract(value, valuePaid);
	}

	/**
	 * The kinds of rows. The names are the simple names of the classes: they name the directories
	 * of the attached files and are stored (Email, TextTemplate), so new constants go at the end.
	 */
	public enum DocumentType {
		/**
		 * valueOf(Class) compares these classes by identity, so only these nine resolve to a
		 * document type.
		 */
		Offer(Offer.class), Sale(Sale.class), Delivery(Delivery.class), Invoice(Invoice.class), Purchase(Purchase.class), Intake(Intake.class), Bill(Bill.class), Reminder(Reminder.class), Relocation(Relocation.class),

		// rows that are no documents
		AccountTrx(null), StockTrx(null), Contact(null);

		private final Class<? extends Document<?, ?>> clazz;

		private DocumentType(Class<? extends Document<?, ?>> clazz) {
			this.clazz = clazz;
		}

		/**
		 * Null for the rows that are no documents.
		 */
		public Class<? extends Document<?, ?>> getClazz() {
			return clazz;
		}

		/**
		 * Overloads the enum's valueOf(String). An unknown class throws IllegalArgumentException.
		 */
		public static DocumentType valueOf(Class<?> clazz) {
			for (DocumentType documentType : values()) {
				if (documentType.clazz == clazz) {
					return documentType;
				}
			}
			throw new IllegalArgumentException(String.valueOf(clazz));
		}
	}

	/**
	 * An email sent for a document, shown among the related documents.
	 */
	public static class RelatedEmail extends DocumentView {
	}
}

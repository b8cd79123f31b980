/*
 * Loads summary rows (DocumentView) for one document type, narrowed by a DocumentFilter or by a
 * reference document. loadDocuments first collects the property keys to read, depending on which
 * document interfaces and classes the type implements. With an SQL repository it then builds one
 * SELECT from those keys plus WHERE fragments for person, year, status, sale type, department and
 * reference. Any other repository gets a criteria query on person and year only, and each loaded
 * document is copied into a view by property name. The filter subclasses carry the person or the
 * reference that getPerson and the reference branch read.
 */
package lish.backend.document;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import lish.frontend.finance.FinancialDocument;
import lish.model.admin.Department;
import lish.model.common.Dbo;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.Intake;
import lish.model.purchase.Purchase;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;
import lish.model.sale.InvoiceSale;
import lish.model.sale.Offer;
import lish.model.sale.Reminder;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

/**
 * Holds only the filter; the document class to load is taken from the filter's documentType when
 * executed.
 */
@Comment("Laden aller Arten von Document " +
		"entsprechend dem DocumentFilter")
public class DocumentLoader implements Transaction<List<DocumentView>> {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Never reassigned; a PersonDocumentFilter or ReferenceDocumentFilter here switches on the
	 * person or reference clauses below.
	 */
	private final DocumentFilter documentFilter;

	public DocumentLoader(DocumentFilter documentFilter) {
		this.documentFilter = documentFilter;
	}

	/**
	 * Builds a ReferenceDocumentFilter, whose null status and default current year leave the year
	 * window, the active-department list and the reference link as the restrictions.
	 */
	public DocumentLoader(Class<? extends Document<?, ?>> clazz, Document<?, ?> reference) {
		this.documentFilter = new ReferenceDocumentFilter(clazz, reference);
	}
	
	/**
	 * Returns null for any filter that is not a PersonDocumentFilter, which skips the person
	 * clause and criterion.
	 */
	public Person getPerson() {
		return documentFilter instanceof PersonDocumentFilter ? ((PersonDocumentFilter) documentFilter).person : null;
	}
	
	@Override
	public List<DocumentView> execute() {
		@SuppressWarnings("unchecked")
		Class<Document<?, ?>> clazz = (Class<Document<?, ?>>) documentFilter.documentType.getClazz();
		return loadDocuments(clazz);
	}

	protected List<DocumentView> loadDocuments(Class<? extends Document<?, ?>> clazz) {
		// $ is a key object: its fields are markers that the $ helper and Keys turn into column
		// names and properties, not data.
		Document<?, ?> $ = Keys.of(clazz);
		// The same list serves as the SELECT column list and, outside SQL, as the properties
		// copied into the view, so every entry needs a like-named DocumentView property.
		List<Object> fields = new ArrayList<>();
		fields.add($.number);
		fields.add($.getStatusKey());
		fields.add($.lastUpdate);
		fields.add($.date);
		fields.add($.address);
		fields.add($.note);
		if ($ instanceof BusinessDocument) {
			BusinessDocument<?, ?> businessDocument = (BusinessDocument<?, ?>) $;
			fields.add(businessDocument.getPerson());
			fields.add(businessDocument.currency);
			fields.add(businessDocument.value);
			fields.add(businessDocument.yourReference);
			fields.add(businessDocument.ourReference);
		}
		if ($ instanceof Document.DocumentWithTexts) {
			// Listed through the view's own key; the mapping loop below shows how its value is
			// found outside SQL.
			fields.add(DocumentView.$.subject);
		}
		if ($ instanceof FinancialDocument) {
			FinancialDocument<?, ?> financialDocument = (FinancialDocument<?, ?>) $;
			fields.add(financialDocument.valuePaid);
			fields.add(financialDocument.dueDate);
		}
		if ($ instanceof Reminder) {
			Reminder reminder = (Reminder) $;
			fields.add(reminder.customer);
			fields.add(reminder.value);
			fields.add(reminder.dunningLevel);
		}
		if ($ instanceof Delivery) {
			Delivery delivery = (Delivery) $;
			fields.add(delivery.user);
		}
		if ($ instanceof Sale) {
			Sale sale = (Sale) $;
			fields.add(sale.saleType);
			fields.add(sale.valueInvoiced);
			fields.add(sale.valuePaid);
		}

		// Placeholders are appended in the order person, filter, reference, and arguments is
		// filled in the same order, so a new clause must add its arguments where its fragment
		// lands in the query.
		if (repository() instanceof SqlRepository) {
			SqlRepository sqlRepository = (SqlRepository) repository();
			
			List<Object> arguments = new ArrayList<>();
			String personWhereClause = "";
			Person person = getPerson();
			if (person != null) {
				personWhereClause = " AND o." + $($.getPerson()) + " = ? ";
				arguments.add(person.id);
			}
			
			String filterWhereClause = "";
			if (documentFilter != null) {
				if (documentFilter.year != null) {
					// Year Y selects dates from the first of December of Y-1 up to but excluding
					// the first of February of Y+1, so documents near the turn of the year show in
					// both neighbouring years.
					filterWhereClause += " AND o." + $(Offer.$.date) + " >= ? AND o." + $(Offer.$.date) + " < ?";
					arguments.add(LocalDate.of(documentFilter.year - 1, 12, 1));
					arguments.add(LocalDate.of(documentFilter.year + 1, 2, 1));
				}
				// notDone expands to one <> condition per status that getNotDoneStatusArray lists
				// for this class; a null status adds nothing.
				if (documentFilter.status == DocumentStatus.notDone) {
					filterWhereClause += excludeStatus(arguments, DocumentStatus.getNotDoneStatusArray(clazz));
				} else if (documentFilter.status != null) {
					arguments.add(documentFilter.status);
					filterWhereClause += " AND o." + $(Offer.$.status) + " = ?";
				}
				// A sale type is ignored for types that are not sales.
				if (documentFilter.saleType != null && $ instanceof Sale) {
					filterWhereClause += " AND o." + $(Sale.$.saleType) + " = ?";
					arguments.add(documentFilter.saleType);
				}
				if (documentFilter.department != null) {
					filterWhereClause += " AND o." + $($.department) + " = ? ";
					arguments.add(documentFilter.department.id);
				} else {
					filterWhereClause += " AND o." + $($.department) + " IN (";
					boolean first= true;
					for (Department department : Codes.get(Department.class).stream().filter(Dbo::isActive).toList()) {
						if (!first) {
							filterWhereClause += ", ";
						} else {
							first = false;
						}
						filterWhereClause += "?";
						arguments.add(department.id);
					}
					filterWhereClause +=  ") ";
				}
			}
			
			String referenceWhereClause = "";
			// Each branch below links the reference to the target type through a foreign key or
			// the invoice and bill join tables; a pair not listed leaves the clause empty.
			Document<? extends Document<?, ? extends DocumentPosition<?, ?>>, ? extends DocumentPosition<?, ? extends Document<?, ?>>> reference = documentFilter instanceof ReferenceDocumentFilter ? ((ReferenceDocumentFilter) documentFilter).reference : null;
			if (reference instanceof Sale) {
				Sale sale = (Sale) reference;
				if ($ instanceof Delivery) {
					referenceWhereClause = " AND o." + $(Delivery.$.sale) + " = ? ";
					arguments.add(sale.id);
				} else if ($ instanceof Invoice) {
					// Invoices that list the referenced sale in their sales table.
					referenceWhereClause = " AND o.id IN (SELECT id FROM " + $(Invoice.$.sales) + " sa WHERE sa." + $(InvoiceSale.$.sale) + " = ?) ";
					arguments.add(sale.id);
				}
			} else if (reference instanceof Offer) {
				Offer offer = (Offer) reference;
				if ($ instanceof Sale) {
					// The one sale stored on the offer; the next branch finds the offer that
					// replaced it.
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.sale.id);
				} else if ($ instanceof Offer) {
					referenceWhereClause = " AND o.id = ? ";
					arguments.add(offer.replacedBy.id);
				}
			} else if (reference instanceof Delivery) {
				Delivery delivery = (Delivery) reference;
				if ($ instanceof Sale) {
					// The sale that the referenced delivery points to through its sale column.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Delivery.class) + " d WHERE d.id = ? AND d." + $(Delivery.$.sale) + " = o.id) ";
					arguments.add(delivery.id);
				} else if ($ instanceof Invoice) {
					// Invoices are found through the delivery's sale, because invoices list sales,
					// not deliveries.
					referenceWhereClause = " AND o.id IN (SELECT id FROM " + $(Invoice.$.sales) + " sa WHERE sa." + $(InvoiceSale.$.sale) + " = ?) ";
					arguments.add(delivery.sale.id);
				}
			} else if (reference instanceof Invoice) {
				Invoice invoice = (Invoice) reference;
				if ($ instanceof Sale) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Invoice.$.sales) + " sa WHERE sa.id = ? " +
							"AND sa." + $(InvoiceSale.$.sale) + " = o.id)";
					arguments.add(invoice.id);
				} else if ($ instanceof Delivery) {
					// Deliveries having a position whose sale position belongs to any sale listed
					// on the invoice.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(DeliveryPosition.class) + " dp, " + $(SalePosition.class) + " sp WHERE dp." + $(DeliveryPosition.$.salePosition) + " = sp.id " +
							"AND sp.sale IN (SELECT " + $(InvoiceSale.$.sale) + " FROM " + $(Invoice.$.sales) + " WHERE id = ?) " +
							"AND dp." + $(DeliveryPosition.$.delivery) + " = o.id) ";
					arguments.add(invoice.id);
				}
			} else if (reference instanceof Purchase) {
				Purchase purchase = (Purchase) reference;
				if ($ instanceof Intake) {
					referenceWhereClause = " AND o." + $(Intake.$.purchase) + " = ? ";
					arguments.add(purchase.id);
				} else if ($ instanceof Bill) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE o.id = bps.id AND " + $(Bill.BillPurchase.$.purchase) + " = ?) ";
					arguments.add(purchase.id);
				}
			} else if (reference instanceof Intake) {
				Intake intake = (Intake) reference;
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Intake.class) + " d WHERE d.id = ? AND d." + $(Intake.$.purchase) + " = o.id) ";
					arguments.add(intake.id);
				} else if ($ instanceof Bill) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE o.id = bps.id AND " + $(Bill.BillPurchase.$.purchase) + " = ?) ";
					arguments.add(intake.purchase.id);
				}
			} else if (reference instanceof Bill) {
				Bill bill = (Bill) reference;
				if ($ instanceof Purchase) {
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE bps.id = ? AND " + $(Bill.BillPurchase.$.purchase) + " = o.id) ";
					arguments.add(bill.id);
				} else if ($ instanceof Intake) {
					// Intakes whose purchase is one of the purchases listed on the bill.
					referenceWhereClause = " AND EXISTS (SELECT * FROM " + $(Bill.$.purchases) + " bps WHERE bps.id = ? AND " + $(Bill.BillPurchase.$.purchase) + " = o. " + $(Intake.$.purchase) + ") ";
					arguments.add(bill.id);
				}
			}
			
			// id is always selected first; WHERE 1=1 lets each fragment begin with AND.
			StringBuilder query = new StringBuilder("SELECT o.id");
			for (Object field : fields) {
				query.append(", o.").append($(field));
			}
			query.append(" FROM ").append($(clazz)).append(" o WHERE 1=1 ");
			query.append(personWhereClause).append(filterWhereClause).append(referenceWhereClause);
			// Newest numbers first; 10000 is passed as the row limit.
			query.append("ORDER BY ").append($($.number)).append(" DESC");
			
			List<DocumentView> documentViewList = sqlRepository.find(DocumentView.class, query.toString(), 10000, arguments.toArray());
			// The type is not a column, so it is set afterwards from the loaded class.
			documentViewList.forEach(documentView -> documentView.documentType = DocumentView.DocumentType.valueOf(clazz));
			return documentViewList;
		} else {
			// Outside SQL only person and year narrow the result; status, sale type, department
			// and reference are not applied here.
			Criteria query = By.ALL;
			Person person = getPerson();
			if (person != null) {
				query = query.and(By.field($.getPerson().id, person.id));
			}
			if (documentFilter != null && documentFilter.year != null) {
				// Same window as the SQL year clause.
				query = query.and(By.range($.date, LocalDate.of(documentFilter.year - 1, 12, 1), LocalDate.of(documentFilter.year + 1, 2, 1)));
			}
			List<? extends Document<?, ?>> documentList = repository().find(clazz, query);

			return documentList.stream().map(document -> {
				DocumentView documentView = new DocumentView();
				documentView.id = document.id;
				documentView.documentType = DocumentView.DocumentType.valueOf(clazz);
				for (Object field : fields) {
					Property property = Keys.getProperty(field);
					// The subject is the view's own key; the document keeps it in its texts.
					Object value = field == DocumentView.$.subject ? ((Document.DocumentWithTexts) document).getDocumentTexts().subject : property.getValue(document);
					// View properties are matched by name, so a key without a like-named view
					// property cannot be copied.
					Property viewProperty = Properties.getProperty(DocumentView.class, property.getName());
					// Type-specific status values are translated to the common DocumentStatus
					// through MAPS, looked up by the value's class.
					if (viewProperty.getClazz() == DocumentStatus.class && value != null) {
						value = DocumentStatus.MAPS.get(value.getClass()).get(value);
					}
					viewProperty.setValue(documentView, value);
				}
				return documentView;
			}).toList();
		}
	}

	/**
	 * Appends one argument per status in the given order, matching the placeholders in the
	 * returned fragment; no statuses gives an empty string.
	 */
	public String excludeStatus(List<Object> arguments, Object... status) {
		String clause = "";
		for (Object excludedStatus : status) {
			arguments.add(excludedStatus);
			clause += " AND o." + $(Offer.$.status) + " <> ?";
		}
		return clause;
	}

	/**
	 * A null field means no restriction, except department, where null still limits the SQL query
	 * to active departments.
	 */
	public static class DocumentFilter {

		public static final DocumentFilter $ = Keys.of(DocumentFilter.class);

		public DocumentView.DocumentType documentType;

		public DocumentFilter() {}
		
		public DocumentFilter(final Class<? extends Document<?, ?>> clazz, Person person) {
			this.documentType = DocumentView.DocumentType.valueOf(clazz);
		}
		
		public Department department = null;

		/**
		 * Defaults to the current year, so every new filter, subclasses included, starts with that
		 * year's window.
		 */
		public Integer year = LocalDate.now().getYear();

		/**
		 * Defaults to hiding finished documents; both subclasses reset it to null to show every
		 * status.
		 */
		public DocumentStatus status = DocumentStatus.notDone;

		public Sale.SaleType saleType = null;

	}

	/**
	 * Selects the documents of one person in any status.
	 */
	public static class PersonDocumentFilter extends DocumentFilter {
		public final Person person;
		public PersonDocumentFilter(Person person) {
			this.person = person;
			this.status = null;
		}
	}

	/**
	 * Selects documents of the constructor's type that are linked to the reference.
	 */
	public static class ReferenceDocumentFilter extends DocumentFilter {
		public final Document<?, ?> reference;
		public ReferenceDocumentFilter(final Class<? extends Document<?, ?>> clazz, Document<?, ?> reference) {
			super(clazz, null);
			this.reference = reference;
			this.status = null;
		}
	}


}

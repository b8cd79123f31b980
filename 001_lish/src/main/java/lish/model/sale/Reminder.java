/*
 * Models a dunning reminder to a customer whose positions each point to one invoice. calcValue
 * sums those invoices for the read-only value field. sendAddress builds the choice between postal
 * delivery and the customer's mail addresses, and visible limits queries to the departments
 * returned by the authentication class.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lish.LisheaneAuthentication;
import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.finance.ReminderPage;
import lish.model.admin.Department;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.finance.DunningLevel;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

public class Reminder extends Document<Reminder, ReminderPosition> {
	public static final Reminder $ = Keys.of(Reminder.class);

	public enum ReminderStatus {
		draft, // Entwurf
		
		open,
		
		replaced,
		
		paid, // bezahlt
		
		cancelled,
	}

	@NotEmpty
	public ReminderStatus status;

	@Override
	public Reminder getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPositionKeys() {
		return ReminderPosition.$;
	}

	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// The key object yields a key for documentStatus; a real reminder maps its status to the
		// shared DocumentStatus.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		} else {
			return DocumentStatus.get(this.status);
		}
	}

	@Override
	public void setDocumentStatus(DocumentStatus status) {
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_REMINDER_STATUS);
	}

	@NotEmpty
	public PersonView customer;

	@NotEmpty
	public DunningLevel dunningLevel;

	@Size(32)
	public String subject;
	
	@Size(32)
	public String yourReference;

	@Size(32)
	public String ourReference;
	
	@Size(1023)
	public String header;

	@Size(1023)
	public String footer;
	
	@Decimal(2)
	@Enabled("false")
	@Comment("Addition aller beteiligten Rechnungen")
	public BigDecimal value;

	public transient Selection<String> sendAddress;

	@Override
	public PersonView getPerson() {
		return customer;
	}
	
	@Override
	public void setPerson(PersonView person) {
		this.customer = person;
	}
	
	@Override
	public Criteria getPersonCriteria() {
		return Person.CUSTOMER;
	}
	

	@Override
	public AbstractDocumentEditor<Reminder, ReminderPosition> createEditor() {
		return null;
	}

	@Override
	public ReminderPage createPage(List<DocumentView> allDocuments) {
		return new ReminderPage(this, allDocuments);
	}


	@Override
	public void getDetailActions(ActionGroup actions) {
		super.getDetailActions(actions);
		// Adds deletion to the inherited detail actions.
		actions.add(new DocumentDeleteAction());
	}
	
	public Selection<String> sendAddress(Person person) {
		// Postal delivery is the first option and the preselected one.
		String autoSelected = "Postversand (PDF drucken)";
		if (person != null) {
			List<String> addresses = new ArrayList<>(); 
			addresses.add(autoSelected);
			if (!StringUtils.isEmpty(person.email)) {
				// The email field may hold several comma-separated addresses. Each one is stripped
				// and becomes its own option, so two entries give three options in all. An empty
				// email leaves postal delivery as the only option.
				String[] emails = person.email.split(",");
				for (String email : emails) {
					addresses.add(email.strip());
				}
			}
			return new Selection<>(autoSelected, addresses);
		} else {
			// Without a person there are no options at all.
			return new Selection<>();
		}
	}

	public BigDecimal calcValue() {
		// Adds up each position's invoice value starting from zero, so a reminder without
		// positions has value zero. Each invoice value must be set.
		return positions.stream()
				.map(p -> p.invoice.value)
				.reduce(BigDecimal.ZERO, BigDecimal::add);
	}
	
	@Override
	public Criteria visible() {
		List<Department> departments = LisheaneAuthentication.getDepartments();
		// Starts from the first department, so at least one must be returned. Each further one is
		// ORed on: three departments give first or second or third.
		Criteria criteria = By.field($.department, departments.get(0));

		for (int i = 1; i < departments.size(); i++) {
			criteria = criteria.or(By.field($.department, departments.get(i)));
		}
		
		return criteria;
	}
}

/*
 * Lists the emails stored for one document, found by its document type and id, as RelatedEmail
 * rows.
 */
package lish.backend.document;

import java.util.List;

import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.document.Email;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

public record EmailLoader(ClassHolder<? extends Document<?, ?>> classHolder, Integer id, String number) implements Transaction<List<DocumentView.RelatedEmail>> {

	/**
	 * Captures the document's class, id and number, so the record holds those values rather than
	 * the document.
	 */
	public EmailLoader(Document<?, ?> document) {
		this((ClassHolder<? extends Document<?, ?>>) new ClassHolder(document.getClass()), document.id, document.number);
	}
	
	@Override
	public List<DocumentView.RelatedEmail> execute() {
		DocumentView.DocumentType documentType = DocumentView.DocumentType.valueOf(classHolder.getClazz());
		List<Email> emails = repository().find(Email.class, By.field(Email.$.documentType, documentType).and(By.field(Email.$.document, id)));
		
		return emails.stream().map(email -> {
			DocumentView.RelatedEmail relatedEmail = new DocumentView.RelatedEmail();
			// The number comes from the document, not the email; each row is marked sent and dated
			// by the day the email was created.
			relatedEmail.number = number;
			relatedEmail.value = email.value;
			relatedEmail.note = email.subject;
			relatedEmail.status = DocumentStatus.sent;
			relatedEmail.date = email.createDate.toLocalDate();
			return relatedEmail;
		}).toList();
	}

}

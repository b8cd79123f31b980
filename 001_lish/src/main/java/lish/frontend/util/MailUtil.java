/*
 * Sends mail through an SMTP session built once, when the single enum instance is created from
 * Configuration values. A session exists only when a password is configured, and ready() reports
 * that to callers. send() mails a document with a short text part and, when one can be generated,
 * a PDF attachment. After a successful send it stores an Email record through Backend. Both
 * sending methods log failures instead of throwing them.
 */
package lish.frontend.util;

import java.util.Properties;
import java.util.logging.Logger;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.document.Email;
import lish.report.DocumentPdfGenerator;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public enum MailUtil {
	instance;

	private static final Logger LOG = Logger.getLogger(MailUtil.class.getName());

	private final Properties properties = new Properties();

	private final String from;
	private final String fromName;
	private final String password;
	private final String user;
	private final Session session;

	private MailUtil() {
		// Properties takes no null, so a missing host or port is left out.
		if (Configuration.available("mail.smtp.host")) properties.put("mail.smtp.host", Configuration.get("mail.smtp.host"));
		if (Configuration.available("mail.smtp.port")) properties.put("mail.smtp.port", Configuration.get("mail.smtp.port"));
		// Authentication and STARTTLS are switched on regardless of what the configuration holds.
		properties.put("mail.smtp.auth", "true");
		properties.put("mail.smtp.starttls.enable", "true");
		from = Configuration.get("mail.smtp.from", null);
		fromName = Configuration.get("mail.smtp.fromName", null);
		password = Configuration.get("mail.smtp.password", null);
		// When no separate user is configured, the sender address is used as the login name.
		user = Configuration.get("mail.smtp.user", from);
		// With an empty or missing password no session is created, and ready() then returns false.
		if (!StringUtils.isEmpty(password)) {
			session = Session.getInstance(properties,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(user, password);
					}
				});
		} else {
			// keine Konfiguration, damit wird kein Mailversand unterstützt
			Logger LOG = Logger.getLogger(MailUtil.class.getName());
			LOG.warning("mail.smtp nicht konfiguriert, kein Mailversand möglich");
			session = null;
		}
	}

	public boolean ready() {
		return session != null;
	}
	
	public void send(Document<?, ?> document) {
		Message msg = new MimeMessage(session);
		try {
			// The resource text for the document class is used in both the subject and the file
			// name. For a text X and number 42, the subject is "X 42" and the file is "X_42.pdf".
			String documentString = Resources.getString(document.getClass());
			msg.setFrom(new InternetAddress(from, fromName));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(document.email, document.getPerson().getName()));
			msg.setSubject(documentString + " " + document.number);
			
			Multipart multipart = new MimeMultipart();
			// Text-Body-Part
			{
				MimeBodyPart textBodyPart = new MimeBodyPart();
				textBodyPart.setText("Siehe Anhang");
				multipart.addBodyPart(textBodyPart);
			}
			
			// Attachment-Body-Part
			{
				byte[] pdf = new DocumentPdfGenerator().print(document);
				// If the generator returns null or no bytes, the mail goes out with only the text
				// part.
				if (pdf != null && pdf.length != 0) {
					MimeBodyPart attachmentBodyPart = new MimeBodyPart();
					DataSource source = new ByteArrayDataSource(pdf, "application/pdf");
					attachmentBodyPart.setDataHandler(new DataHandler(source));
					attachmentBodyPart.setFileName(documentString + "_" + document.number + ".pdf");
					multipart.addBodyPart(attachmentBodyPart);
				}
			}
			
			msg.setContent(multipart);

			Transport.send(msg);
			
			Email email = new Email();
			email.documentType = DocumentView.DocumentType.valueOf(document.getClass());
			email.document = document.id;
			email.subject = msg.getSubject();
			email.recipient = document.email;
			if (document instanceof BusinessDocument<?,?>) {
				email.value = ((BusinessDocument<?,?>) document).value;
			}
			// The text part is not counted. With two parts this gives 1, with only the text part
			// it gives 0.
			email.attachments = multipart.getCount() - 1;
			// Only reached after Transport.send returned, so a failed send leaves no Email record.
			Backend.insert(email);
		} catch (Exception e) {
			// Any failure, from addressing, PDF creation, sending or storing, ends here. The
			// caller is not told.
			LOG.severe(e.getLocalizedMessage());
		}
	}


	/**
	 * Returns true only when Transport.send completed without an exception.
	 */
	public boolean sendInitialPassword(String email, String name, char[] password) {
		Message msg = new MimeMessage(session);
		try {
			msg.setFrom(new InternetAddress(from, fromName));
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(email, name));
			msg.setSubject("Lisheane Initiales Passwort");
			msg.setContent("Ihr initiales Passwort: " + new String(password), "text/plain");

			Transport.send(msg);

			return true;
		} catch (Exception e) {
			LOG.severe(e.getLocalizedMessage());
			return false;
		}
	}

}

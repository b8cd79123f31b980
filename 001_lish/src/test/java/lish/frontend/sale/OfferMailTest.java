/*
 * Sends an offer by e-mail to an in-process GreenMail server and checks the recipient, the text of
 * the PDF attachment, the offer's new status and the mail's entry among the offer's related
 * documents.
 */
package lish.frontend.sale;

import static org.junit.jupiter.api.Assertions.*;

import lish.DemoDataTest;
import lish.model.sale.Offer;
import lish.report.DocumentPdfTest;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.minimalj.backend.Backend;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.Part;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

public class OfferMailTest extends DemoDataTest {
	static {
		// Host, sender and password are fixed before any test runs; the port can only follow once
		// the server has started.
		System.setProperty("mail.smtp.host", "localhost");
		System.setProperty("mail.smtp.from", "shop@example.ch");
		System.setProperty("mail.smtp.password", "geheim");
	}

	@RegisterExtension
	static GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("shop@example.ch", "geheim")).withPerMethodLifecycle(false);

	@BeforeAll
	public static void smtpPort() {
		// the port is known once the server runs; MailUtil reads it at its first mail
		System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
	}

	@Test
	public void offerIsMailedWithPdf() throws Exception {
		// The draft holds three of the article at 29.90, hence the expected total of 89.70 in the
		// PDF.
		Offer offer = OfferJobsTest.draft(client);
		client.open("/offer/" + offer.id).click("Senden");
		client.set("E-Mail", "anna@example.ch").click("Ok");

		MimeMessage[] mails = smtp.getReceivedMessages();
		assertEquals(1, mails.length);
		assertEquals("anna@example.ch", ((InternetAddress) mails[0].getAllRecipients()[0]).getAddress());
		// parsed from the raw message, as the content handlers of two mail libraries meet on the classpath
		Part attachment = new MimeMultipart(mails[0].getDataHandler().getDataSource()).getBodyPart(1);
		assertTrue(attachment.isMimeType("application/pdf"));
		// The PDF's text is extracted with the helper from the report tests.
		String text = DocumentPdfTest.text(attachment.getInputStream().readAllBytes());
		assertTrue(text.contains("Ballettschläppchen Leder") && text.contains("Total CHF 89.70"), text);

		// Sending marks the offer as open.
		assertEquals(Offer.OfferStatus.open, Backend.read(Offer.class, offer.id).status);
		String subject = mails[0].getSubject();
		client.open("/offer/" + offer.id);
		// The mail subject is expected as the value of a "Notiz" field on the offer page.
		assertFalse(client.find(m -> "Notiz".equals(m.get("caption")) && subject.equals(m.get("value"))).isEmpty(),
				"the mail is among the related documents");
	}
}

/*
 * Serves downloadable files and document attachments through links that carry a signed token
 * instead of relying on a session. filePath and attachementPath sign a comma-separated payload
 * (user id, tenant, then file or attachment fields) with an in-memory EC key. handle verifies that
 * token, reads the user under the token's tenant, sets that user as the current subject, then
 * locates the file on disk and streams it with a MIME type taken from its extension. Requests for
 * other paths are passed on to the next handler.
 */
package lish.report;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.ECDSASigner;
import com.nimbusds.jose.crypto.ECDSAVerifier;
import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.Optional;

import lish.backend.sync.FileUtil;
import lish.model.admin.User;
import lish.model.document.DocumentView;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.security.Subject;
import org.minimalj.util.resources.Resources;

public class LisheaneDocumentHttpHandler implements MjHttpHandler {

	public static final String PATH_FILE = "/file/";
	public static final String ATTACHMENT_FILE = "/attachment/";
	
	private MjHttpHandler next;

	/**
	 * The key pair is generated when the class is initialized and is never stored. Tokens are
	 * therefore only verified by the same loaded class, and links issued before a restart are
	 * rejected.
	 */
	private static ECKey jwk, jwkPublic;
	private static JWSSigner jwsSigner;
	private static JWSVerifier verifier;
	static {
		try {
			jwk = new ECKeyGenerator(Curve.P_256).keyID(LisheaneDocumentHttpHandler.class.getSimpleName()).generate();
			jwkPublic = jwk.toPublicJWK();
			
			jwsSigner = new ECDSASigner(jwk);
			verifier = new ECDSAVerifier(jwkPublic);
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}
	}

	public LisheaneDocumentHttpHandler(MjHttpHandler next) {
		this.next = next;
		Resources.addMimeType("pdf", "application/pdf");
		Resources.addMimeType("mv.db", "application/x-binary");
	}
	
	/**
	 * handle takes the file name from the signed payload and ignores the name in the path, so
	 * editing the path cannot change which file is served.
	 */
	public static String filePath(User user, String name) {
		try {
			Object userId = user.getId();
			Integer tenant = user.tenant;
			
			// The payload is comma-joined; name and number are URL-encoded so that a comma in
			// them doesn't shift the fields that handle reads back by index.
			JWSObject jwsObject = new JWSObject(
					new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(jwk.getKeyID()).build(), 
					new Payload(userId + "," + tenant + "," + URLEncoder.encode(name, StandardCharsets.UTF_8)));

			jwsObject.sign(jwsSigner);
			
			return PATH_FILE + name + "?jwt=" + jwsObject.serialize();
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The payload has five fields: user id, tenant, document type enum name, encoded number and
	 * encoded name. handle reads them back by index in that order.
	 */
	public static String attachementPath(User user, Class<?> clazz, String number, String name) {
		try {
			Object userId = user.getId();
			Integer tenant = user.tenant;
			String documentType = DocumentView.DocumentType.valueOf(clazz).name();
			
			JWSObject jwsObject = new JWSObject(
					new JWSHeader.Builder(JWSAlgorithm.ES256).keyID(jwk.getKeyID()).build(), 
					new Payload(userId + "," + tenant + "," + documentType + "," + URLEncoder.encode(number, StandardCharsets.UTF_8) + "," + URLEncoder.encode(name, StandardCharsets.UTF_8)));

			jwsObject.sign(jwsSigner);
			
			return ATTACHMENT_FILE + documentType + "/" + number + "/" + name + "?jwt=" + jwsObject.serialize();
		} catch (JOSEException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void handle(MjHttpExchange exchange) {
		String path = exchange.getPath();
		boolean isFile = path.startsWith(PATH_FILE);
		boolean isAttachement = path.startsWith(ATTACHMENT_FILE);
		// Paths without either prefix go to next. If next is null, nothing is sent.
		if (isFile || isAttachement) {
			try {
				String jwt = exchange.getParameter("jwt");
				
				JWSObject jwsObject = JWSObject.parse(jwt);
				if (jwsObject.verify(verifier)) {
					// Index 0 is the user id and index 1 is the tenant. Index 2 is the file name
					// for files, or the document type for attachments, which then use 3 for the
					// number and 4 for the name.
					String[] payloadStrings = jwsObject.getPayload().toString().split(",");

					// Without multi-tenancy the tenant stays 0 and the token's tenant field is
					// never read.
					Integer tenant = 0;
					if (LisheaneRepository.isMultiTenant()) {
						tenant = Integer.parseInt(payloadStrings[1]);
						
						// This subject carries only the tenant, so Backend.read of the user runs
						// under the tenant taken from the token.
						User tempUser = new User();
						tempUser.tenant = tenant;
						Subject.setCurrent(new Subject(tempUser));

					}

					User user = Backend.read(User.class, Integer.parseInt(payloadStrings[0]));
					if (user != null) {
						// The tenant from the token overrides whatever the stored user holds
						// before it becomes the current subject.
						user.tenant = tenant;
						try {
							Subject.setCurrent(new Subject(user));
							
							File file = null;
							if (isFile) {
								// If the out directory is absent, file stays null and the request
								// ends in sendNotfound.
								Optional<File> directory = FileUtil.FileCategory.out.getDirectory(false);
								if (directory.isPresent()) {
									file = new File(directory.get(), URLDecoder.decode(payloadStrings[2], StandardCharsets.UTF_8));
								}
							} else if (isAttachement) {
								// Attachments are looked up in a directory named after the
								// document class's simple name, inside it a subdirectory named
								// after the decoded document number.
								String directoryName = DocumentView.DocumentType.valueOf(payloadStrings[2]).getClazz().getSimpleName();
								Optional<File> documentClassDirectory = FileUtil.getDirectory(directoryName, false);
								Optional<File> documentNumberDirectory = FileUtil.getDirectory(documentClassDirectory, URLDecoder.decode(payloadStrings[3], StandardCharsets.UTF_8), false);

								if (documentNumberDirectory.isPresent()) {
									file = new File(documentNumberDirectory.get(), URLDecoder.decode(payloadStrings[4], StandardCharsets.UTF_8));
								}
							}
							
							if (file != null && file.exists()) {
								String mimeType = null;
								int pos = file.getName().lastIndexOf(".");
								// pos > 0 skips names whose only dot is the first character. For
								// "report.pdf" the key is "pdf", which the constructor registered
								// as application/pdf; unknown extensions fall back to
								// application/x-binary.
								if (pos > 0 && pos < file.getName().length()) {
									mimeType = Resources.getMimeType(file.getName().substring(pos + 1));
								}
								if (mimeType == null) {
									mimeType = "application/x-binary";
								}
								byte[] data = Files.readAllBytes(file.toPath());
								exchange.sendResponse(200, data, mimeType);
							} else {
								exchange.sendNotfound();
							}
						} finally {
							Subject.setCurrent(null);
						}
					} else {
						exchange.sendForbidden();
					}
				} else {
					exchange.sendForbidden();
				}
			} catch (JOSEException | ParseException e) {
				// A token that fails to parse, or a verification that throws, gives 404. A token
				// that verifies false gives 403 instead.
				exchange.sendNotfound();
			} catch (Exception x) {
				// For example, a non-numeric id or tenant (NumberFormatException), too few payload
				// fields (index out of bounds) or a failed file read ends here as 500 with the
				// exception message.
				exchange.sendResponse(500, x.getMessage(), "text/plain");
			} finally {
				// The subject set for the tenant's user lookup must not stay on this server thread
				// when the user is missing or the lookup fails.
				Subject.setCurrent(null);
			}
		} else {
			if (next != null) {
				next.handle(exchange);
			}
		}
	}

}

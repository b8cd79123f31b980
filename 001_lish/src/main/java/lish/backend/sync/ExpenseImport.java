/*
 * Turns a PDF or image into a new bill. When text recognition is chosen, imprt sends the whole
 * file base64-encoded, with a fixed prompt, to the Gemini generateContent endpoint. It parses the
 * JSON the model answers into an ExpenseImportExtract and hands that extract, or null without
 * recognition, to BillImportCreator together with the file. The mapTo methods then copy the
 * extract onto a Bill and its supplier onto a Person. extractPreview separately renders a JPEG
 * thumbnail of the first page or the image.
 */
package lish.backend.sync;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import lish.frontend.finance.BillImportCreator;
import lish.model.admin.Settings;
import lish.model.person.Person;
import lish.model.purchase.Bill;
import lish.model.purchase.BillTotalPosition;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.minimalj.application.Configuration;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.util.StringUtils;

/**
 * Bills (expenses) from a PDF or an image. The file opens as a new bill; with text recognition
 * the values of the bill are read from the file by Google's Gemini API (key in the settings, base
 * address in the setting "geminiApiUrl").
 */
public class ExpenseImport extends FileImport {

	/**
	 * The model name is inserted into the request path of generateContent.
	 */
	private static final String GEMINI_MODEL = "gemini-2.5-flash";

	/**
	 * The prompt fixes the JSON field names that of() reads back; changing one side without the
	 * other loses those values.
	 */
	private static final String PROMPT = "Lies diese Rechnung und antworte nur mit einem JSON-Objekt mit den Feldern "
			+ "supplier (Objekt mit name, street, zip, city, country als ISO-Code mit zwei Buchstaben, email, phone), "
			+ "number (Rechnungsnummer), date und dueDate (Rechnungsdatum und Fälligkeit als YYYY-MM-DD), currency (ISO-Code), "
			+ "totals (Liste mit einem Objekt pro MwSt-Satz mit vatPercent, valueExclVat, valueInclVat als Zahlen). "
			+ "Was nicht auf der Rechnung steht, bleibt null.";

	public ExpenseImport() {
		super("Ausgabe (PDF / Bild)");
	}

	@Override
	public int relevance(String fileName, String firstLine) {
		// PDFs and the three image types get the same score; other files are refused.
		return hasExtension(fileName, ".pdf", ".jpg", ".jpeg", ".png") ? 5 : 0;
	}

	@Override
	public boolean ocrPossible() {
		return true;
	}

	@Override
	public void imprt(Frontend.NamedFile file) throws IOException {
		// Recognition runs only when the inherited ocr flag is set. A failing request throws out
		// of imprt before any bill is created.
		ExpenseImportExtract extract = ocr ? ExpenseImportExtract.extract(file) : null;
		new BillImportCreator(file, extract).run();
	}

	public static boolean hasGeminiApiKey() {
		// A blank or missing key counts as no key.
		return !StringUtils.isBlank(Settings.get().geminiApiKey);
	}

	/**
	 * The first page of a PDF or the image, scaled to the given width, as JPEG. Null for other
	 * files.
	 */
	public static byte[] extractPreview(Frontend.NamedFile file, int width) {
		try {
			BufferedImage image;
			if (hasExtension(file.name, ".pdf")) {
				try (PDDocument document = Loader.loadPDF(file.content)) {
					// The scale turns the page width in PDF units into the requested pixel width;
					// a page 595 wide rendered at width 300 gets a scale of about 0.504.
					float pageWidth = document.getPage(0).getMediaBox().getWidth();
					image = new PDFRenderer(document).renderImage(0, width / pageWidth);
				}
			} else {
				// ImageIO returns null for formats it has no reader for, which gives no preview.
				image = ImageIO.read(new ByteArrayInputStream(file.content));
				if (image == null) {
					return null;
				}
			}
			// The height keeps the aspect ratio: a 600 by 800 image at width 300 gets height 400.
			int height = Math.round((float) image.getHeight() * width / image.getWidth());
			// JPEG has no alpha channel, so the preview is drawn in RGB
			BufferedImage preview = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = preview.createGraphics();
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.drawImage(image, 0, 0, width, height, null);
			graphics.dispose();
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			ImageIO.write(preview, "jpg", outputStream);
			return outputStream.toByteArray();
		} catch (IOException x) {
			// a file that can't be read has no preview, the import still works
			return null;
		}
	}

	/**
	 * Files that are neither PDF nor PNG or JPEG are declared as text/plain.
	 */
	private static String mimeType(String fileName) {
		if (hasExtension(fileName, ".pdf")) {
			return "application/pdf";
		} else if (hasExtension(fileName, ".png")) {
			return "image/png";
		} else if (hasExtension(fileName, ".jpg", ".jpeg")) {
			return "image/jpeg";
		} else {
			return "text/plain";
		}
	}

	/**
	 * The values of a bill as the text recognition found them.
	 */
	public static class ExpenseImportExtract {
		public ExpenseImportExtractSupplier supplier;
		public String number;
		public LocalDate date, dueDate;
		public String currency;
		/**
		 * The list is final and created up front, so totals is never null, only possibly empty.
		 */
		public final List<ExpenseImportExtractTotal> totals = new ArrayList<>();

		/**
		 * Sends the file to Gemini (generateContent) and reads the JSON of the answer.
		 */
		@SuppressWarnings("unchecked")
		public static ExpenseImportExtract extract(Frontend.NamedFile file) {
			// The file goes inline, base64-encoded, in the same part list as the prompt.
			Map<String, Object> inlineData = Map.of("mime_type", mimeType(file.name), "data", Base64.getEncoder().encodeToString(file.content));
			// response_mime_type asks the model to answer with JSON text, which is parsed below.
			Map<String, Object> request = Map.of( //
					"contents", List.of(Map.of("parts", List.of(Map.of("text", PROMPT), Map.of("inline_data", inlineData)))), //
					"generationConfig", Map.of("response_mime_type", "application/json"));

			// The base address can be configured, with the public Gemini host as the default; only
			// the path is fixed here.
			String url = Configuration.get("geminiApiUrl", "https://generativelanguage.googleapis.com") + "/v1beta/models/" + GEMINI_MODEL + ":generateContent";
			HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url)) //
					.header("Content-Type", "application/json") //
					.header("x-goog-api-key", Settings.get().geminiApiKey) //
					.POST(HttpRequest.BodyPublishers.ofString(new JsonWriter().write(request), StandardCharsets.UTF_8)).build();
			try {
				HttpResponse<String> response = HttpClient.newHttpClient().send(httpRequest, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
				// Any status other than 200 aborts, with the response body in the message.
				if (response.statusCode() != 200) {
					throw new IllegalStateException("Texterkennung fehlgeschlagen (" + response.statusCode() + "): " + response.body());
				}
				Map<String, Object> answer = (Map<String, Object>) JsonReader.read(response.body());
				// The recognised JSON is the text of the first part of the first candidate; a
				// missing candidate or part ends in an exception.
				Map<String, Object> candidate = ((List<Map<String, Object>>) answer.get("candidates")).get(0);
				Map<String, Object> content = (Map<String, Object>) candidate.get("content");
				String text = (String) ((List<Map<String, Object>>) content.get("parts")).get(0).get("text");
				// That text is itself JSON and is parsed a second time.
				return of((Map<String, Object>) JsonReader.read(text));
			} catch (IOException x) {
				throw new RuntimeException(x);
			} catch (InterruptedException x) {
				// The interrupt flag is restored before wrapping, so callers further up still see
				// the interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException(x);
			}
		}

		@SuppressWarnings("unchecked")
		private static ExpenseImportExtract of(Map<String, Object> values) {
			ExpenseImportExtract extract = new ExpenseImportExtract();
			Map<String, Object> supplierValues = (Map<String, Object>) values.get("supplier");
			// A supplier without a name is dropped as a whole.
			if (supplierValues != null && supplierValues.get("name") != null) {
				extract.supplier = new ExpenseImportExtractSupplier();
				extract.supplier.name = string(supplierValues, "name");
				extract.supplier.street = string(supplierValues, "street");
				extract.supplier.zip = string(supplierValues, "zip");
				extract.supplier.city = string(supplierValues, "city");
				extract.supplier.country = string(supplierValues, "country");
				extract.supplier.email = string(supplierValues, "email");
				extract.supplier.phone = string(supplierValues, "phone");
			}
			extract.number = string(values, "number");
			extract.date = date(values, "date");
			extract.dueDate = date(values, "dueDate");
			extract.currency = string(values, "currency");
			List<Map<String, Object>> totals = (List<Map<String, Object>>) values.get("totals");
			if (totals != null) {
				for (Map<String, Object> totalValues : totals) {
					ExpenseImportExtractTotal total = new ExpenseImportExtractTotal();
					total.vatPercent = number(totalValues, "vatPercent");
					total.valueExclVat = number(totalValues, "valueExclVat");
					total.valueInclVat = number(totalValues, "valueInclVat");
					extract.totals.add(total);
				}
			}
			return extract;
		}

		private static String string(Map<String, Object> values, String name) {
			Object value = values.get(name);
			// Any value is taken by its stripped text, so the number 42 becomes "42" and a blank
			// value becomes null.
			return value != null && !StringUtils.isBlank(value.toString()) ? value.toString().strip() : null;
		}

		private static LocalDate date(Map<String, Object> values, String name) {
			String value = string(values, name);
			// Only the YYYY-MM-DD form requested in the prompt parses; any other form throws
			// DateTimeParseException.
			return value != null ? LocalDate.parse(value) : null;
		}

		private static BigDecimal number(Map<String, Object> values, String name) {
			String value = string(values, name);
			// The value is built from its text, so 8.1 in the JSON becomes BigDecimal 8.1;
			// non-numeric text throws NumberFormatException.
			return value != null ? new BigDecimal(value) : null;
		}

		/**
		 * Fills what was found into a new bill, one total line for each VAT rate.
		 */
		public void mapTo(Bill bill) {
			// A found date replaces the bill's date and a missing one keeps it, while the due date
			// is always taken, null included.
			if (date != null) {
				bill.date = date;
			}
			bill.dueDate = dueDate;
			if (currency != null) {
				// For example, chf becomes CHF.
				bill.currency = currency.toUpperCase(Locale.ROOT);
			}
			// The invoice number printed by the supplier becomes the bill's yourReference.
			bill.yourReference = number;
			for (ExpenseImportExtractTotal total : totals) {
				BillTotalPosition position = new BillTotalPosition();
				position.bill = bill;
				position.vatPercent = total.vatPercent;
				position.valueExclVat = total.valueExclVat;
				position.valueInclVat = total.valueInclVat;
				bill.totalPositions.add(position);
			}
			if (!totals.isEmpty()) {
				// With totals, the bill's value is recomputed from the total lines; without them
				// it stays as it was.
				bill.value = bill.calcValues().valueInclVat();
			}
		}
	}

	public static class ExpenseImportExtractTotal {
		public BigDecimal vatPercent, valueExclVat, valueInclVat;
	}

	/**
	 * The supplier named on the bill, to create a new person from it.
	 */
	public static class ExpenseImportExtractSupplier {
		public String name, street, zip, city, country, email, phone;

		public void mapTo(Person person) {
			// A supplier taken from a bill is always marked as a company and as a supplier.
			person.isCompany = true;
			person.isSupplier = true;
			person.name = name;
			person.address.setNames(null, null, null, name);
			person.address.street = street;
			person.address.zip = zip;
			person.address.city = city;
			// Only two-letter codes are taken, upper-cased, so ch becomes CH, while a name such as
			// Schweiz leaves the country unset.
			if (country != null && country.length() == 2) {
				person.address.country = country.toUpperCase(Locale.ROOT);
			}
			person.email = email;
			person.phone = phone;
		}
	}
}

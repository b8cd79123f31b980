/*
 * Renders a business document to a PDF byte array with OpenPDF (the com.lowagie API) and, for open
 * invoices, adds a QR bill. print reads the DocumentPrintFormat for the current settings and
 * builds the page in a fixed order: tenant logo and address, recipient block, subject line, base
 * data grid, position table, totals, discount note and closing text. The tenant and recipient
 * blocks are drawn at absolute positions through ColumnText, while everything after them flows
 * through the document using the margins. DocumentFooter is a page event that repeats the format's
 * footer lines on every page. Its height is added to the bottom margin so body text stays clear of
 * it.
 */
package lish.report;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

import lish.model.address.Address;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.admin.User;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.finance.BankAccount;
import lish.model.finance.Discount;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.security.Subject;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

/**
 * Holds no state between calls, so one instance can print several documents in turn; all layout
 * values come from the format and the document passed in.
 */
public class DocumentPdfGenerator {
	private static final Logger LOG = Logger.getLogger(DocumentPdfGenerator.class.getName());

	public static final int DEFAULT_MARGIN = 20;
	
	/**
	 * Shared by all body cells and paragraphs; headFont is the bold variant used for titles, the
	 * subject and total rows.
	 */
	private static final Font font = FontFactory.getFont("Helvetica", 9f);
	private static final Font headFont = FontFactory.getFont("Helvetica-Bold", 9f);

	/**
	 * Builds the attachment path for the current user and appends the PDF open parameter
	 * zoom=FitV, so a browser viewer fits the page height.
	 */
	public static String getSrc(Class<?> clazz, String number, String fileName) {
		return LisheaneDocumentHttpHandler.attachementPath((User) Subject.getCurrent().getUser(), clazz, number, fileName) + "#zoom=FitV";
	}
	
	/**
	 * Converts millimetres to PDF points (72 per inch, 25.4 mm per inch); for example mm(20) = 20
	 * * 72 / 25.4 ≈ 56.69 points.
	 */
	public static float mm(int mm) {
		return mm * 72f / 25.4f;
	}

	public byte[] print(Document<?, ?> documentToPrint) {
		Settings settings = Settings.get();
		// The print format is stored under the same id as the settings; without it no layout
		// values exist, so printing stops with an exception.
		DocumentPrintFormat format = Backend.read(DocumentPrintFormat.class, settings.id);
		if (format == null) {
			throw new IllegalStateException();
		}

		try (ByteArrayOutputStream bout = new ByteArrayOutputStream()) {
			try (com.lowagie.text.Document document = new com.lowagie.text.Document(PageSize.A4)) {
				
				// The footer table is built before the margins are set because its height decides
				// the bottom margin.
				DocumentFooter footer = new DocumentFooter(format, document);
				
				float footerHeight = footer.getHeight();
				if (footerHeight > 0) {
					// The gap between body and footer is added only when a footer exists, so a
					// format without footer lines keeps just marginBottom.
					footerHeight += mm(format.footerMargin);
				}

				// On the first page the top margin is headerHeight minus marginTop, so the first
				// flowing element, the subject line, starts below the absolutely placed tenant and
				// recipient blocks.
				document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.headerHeight - format.marginTop), mm(format.marginBottom) + footerHeight);
				
				PdfWriter writer = PdfWriter.getInstance(document, bout);
				
				if (footerHeight > 0) {
					// The page event is registered only when footer lines exist, so onEndPage
					// never sees a null table.
					writer.setPageEvent(footer);
				}
				document.open();
				
				addTenant(document, writer, format, settings);
				
				addRecipient(document, writer, format, settings, documentToPrint);
				
				addSubject(document, documentToPrint);
				
				// Margins changed after the document is open apply from the next page in iText, so
				// only later pages start at marginTop instead of below the header area.
				document.setMargins(mm(format.marginLeft), mm(format.marginRight), mm(format.marginTop), mm(format.marginBottom) + footerHeight);
				
				addBaseData(document, documentToPrint);
				// The position table gets 20 points of spacing after a header text and 50 points
				// when no header paragraph was added.
				int spacingBeforeLines = addHeader(document, documentToPrint) ? 20 : 50;

				PdfPTable linesTable = addPositions(documentToPrint, format);
				linesTable.setSpacingBefore(spacingBeforeLines);
				document.add(linesTable);
		
				if (documentToPrint instanceof BusinessDocument) {
					BusinessDocument documentWithTotal = (BusinessDocument) documentToPrint;
					PdfPTable total = addTotal(documentWithTotal);
					document.add(total);
				}
		
				// A discount note is printed only for invoices that are not yet paid and only when
				// the discount has non-empty text.
				Discount discount = null;
				if (documentToPrint instanceof Invoice) {
					Invoice invoice = (Invoice) documentToPrint;
					if (invoice.status != Invoice.InvoiceStatus.paid) {
						discount = invoice.discount;
					}
				}
				if (discount != null && !StringUtils.isEmpty(discount.text)) {
					Paragraph paragraph = new Paragraph(discount.text, font);
					paragraph.setAlignment(Element.ALIGN_RIGHT);
					paragraph.setSpacingBefore(10);
					paragraph.setIndentationRight(2);
			        document.add(paragraph);
				}
		
				// The closing text goes last, after the totals and the discount note.
				addFooter(document, documentToPrint);
		    } catch (com.lowagie.text.DocumentException ex) {
		        // A layout failure is logged and fails the print, so no incomplete PDF is returned.
		        LOG.log(Level.SEVERE, null, ex);		
		        throw new RuntimeException(ex);
			}
			
			// The stream is read only after the inner try has closed the iText document, which
			// finishes writing the PDF into it.
			byte[] pdf = bout.toByteArray();
			if (documentToPrint instanceof Invoice) {
				Invoice invoice = (Invoice) documentToPrint;
				// The QR bill is added only for open invoices that have a customer, an account and
				// a bank account that Codes can resolve.
				if (invoice.status == Invoice.InvoiceStatus.open) {
					if (invoice.customer != null && invoice.account != null) {
						BankAccount bankAccount = Codes.get(BankAccount.class, invoice.account.id);
						if (bankAccount != null) {
							try {
								pdf = QrBillAdapter.addQr(pdf, invoice, bankAccount, format);
							} catch (Exception x) {
								// A failure while adding the QR bill is only logged, and the PDF
								// without it is returned.
								LOG.info("QR Rechnung konnte nicht hinzugefügt werden: " + x.getMessage());
							}
						}
					}
				}
			}
			return pdf;
		} catch (IOException ioException) {
			throw new RuntimeException(ioException);
		}
	}
	
	/**
	 * Draws the tenant's logo and/or address block at the top of the first page, on the side
	 * opposite the recipient, using absolute placement so the document's flow position is not
	 * moved.
	 */
	private void addTenant(com.lowagie.text.Document document, PdfWriter writer, DocumentPrintFormat format, Settings settings) throws IOException {
		if (format.logoAddressLayout == DocumentPrintFormat.LogoAddressLayout.empty) return;
		
		Rectangle pageSize = document.getPageSize();

		// The tenant block goes on the right exactly when the recipient is on the left, and the
		// other way round.
		boolean isRight = !format.recipientRight;
		boolean isBeside = format.logoAddressLayout == DocumentPrintFormat.LogoAddressLayout.addressBeside;

		ColumnText ct = new ColumnText(writer.getDirectContent());
		
		float imageWidth = 0f;
		PdfPCell logoCell = null;
		if (format.logoAddressLayout.hasLogo() && format.logo != null) {
			Image image = Image.getInstance(format.logo);
			// Scales the image so its height equals logoHeight millimetres; for logoHeight 20
			// (≈56.69 points) and an image 113.4 points high this gives 50 percent.
			float percentHeight = mm(format.logoHeight) * 100f / image.getHeight();

			image.scalePercent(percentHeight);
			image.setAlignment(isRight ? Image.ALIGN_RIGHT : Image.ALIGN_LEFT);
			logoCell = new PdfPCell(image);
			logoCell.setBorder(0);
			
			// The same ratio as a fraction gives the scaled width; in the example above, an image
			// 200 points wide becomes 100 points.
			float percent = mm(format.logoHeight) / image.getHeight();
			imageWidth = image.getWidth() * percent;
		}

		PdfPCell addressCell = null;
		float addressWidth = 0f;
		if (format.logoAddressLayout.hasAddress()) {
			addressCell = new PdfPCell();
			addressCell.setBorder(0);
			addressCell.setHorizontalAlignment(isRight ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT);
			addressCell.addElement(new Phrase(settings.name, headFont));
			if (!StringUtils.isBlank(settings.postal.street)) {
				addressCell.addElement(new Phrase(settings.postal.street, font));
			}
			if (!StringUtils.isBlank(settings.postal.getZipCity())) {
				addressCell.addElement(new Phrase(settings.postal.getZipCity(), font));
			}
			
			// The address column is at least 70 mm wide and grows to the widest of its three
			// lines, each measured in its own font plus 10 points.
			addressWidth = maxWidth(mm(70), settings.name, headFont);
			addressWidth = maxWidth(addressWidth, settings.postal.street, font);
			addressWidth = maxWidth(addressWidth, settings.postal.getZipCity(), font);
		}
		
		float top = pageSize.getHeight() - mm(format.marginTop);
		
		float left;
		float right;
		if (isRight) {
			// The column is as wide as address plus logo and is aligned to the right or left text
			// edge; when only one of them is present, the other width stays 0.
			left = document.right() - addressWidth - imageWidth;
			right = document.right();
		} else {
			left = document.left();
			right = document.left() + addressWidth + imageWidth;
		}
		
		ct.setSimpleColumn(left, document.bottom(), right, top, 0, Element.ALIGN_TOP);

		
		// Logo and address share a row only in the addressBeside layout and only when both cells
		// exist; otherwise they are stacked in one column.
		int columnCount = (isBeside && logoCell != null && addressCell != null) ? 2 : 1;
		
		PdfPTable table = new PdfPTable(columnCount);
		table.setWidthPercentage(100);
		if (columnCount == 2) {
			// Column widths follow the cell order, so on the right side the address comes first
			// and the logo sits at the outer edge.
			table.setTotalWidth(isRight ? new float[] { addressWidth, imageWidth } : new float[] { imageWidth, addressWidth });
			if (isRight) {
				table.addCell(addressCell);
				table.addCell(logoCell);
			} else {
				table.addCell(logoCell);
				table.addCell(addressCell);
			}
		} else {
			// In the stacked case the single column is as wide as the wider of logo and address.
			table.setTotalWidth(new float[] { Math.max(addressWidth, imageWidth) });
			if (logoCell != null) {
				table.addCell(logoCell);
			}
			if (addressCell != null) {
				table.addCell(addressCell);
			}
		}

		ct.addElement(table);
		ct.go();
	}

	/**
	 * Draws the recipient address at an absolute position 40 mm below the top margin, in the right
	 * part of the text area or at the left margin depending on the format.
	 */
	private void addRecipient(com.lowagie.text.Document document, PdfWriter writer, DocumentPrintFormat format, Settings settings, Document<?, ?> documentToPrint) throws IOException {
		Rectangle pageSize = document.getPageSize();
		Boolean isRight = format.recipientRight;

		ColumnText ct = new ColumnText(writer.getDirectContent());

		float top = pageSize.getHeight() - mm(format.marginTop) - mm(40);
		// For a right-aligned recipient the column starts 55 percent of the text width in from the
		// left edge; for example, with a 500-point text width and a 56.69-point left margin it
		// starts at 331.69.
		float left = (isRight ? (document.right() - document.left()) * 0.55f : 0f) + document.leftMargin();
		float right = document.right();
		ct.setSimpleColumn(left, top, right, document.bottom(), 0, Element.ALIGN_TOP);

		// The sender's own address is printed as one underlined small line above the recipient
		// only when that address is complete and the format asks for it.
		if (Settings.get().isOwnAddressComplete() && format.senderOverRecipient) {
			String s = Settings.get().postal.renderAsLine();
			Chunk text = new Chunk(s, font);
			text.setUnderline(0.4f, -3f);
			ct.addElement(text);
		}

		if (documentToPrint.getAddressDisplay() != null) {
			Address address = Address.of(documentToPrint.getAddressDisplay());

			// Only the first name line gets a leading of 7 mm, which sets it below the sender
			// line; all later lines pass NaN, as the two-argument add does.
			float leading = format.senderOverRecipient ? mm(7) : Float.NaN;
			// Names may hold several lines separated by newlines; each becomes its own phrase, and
			// blank lines are skipped by add.
			String[] nameLines = address.names.split("\n");
			for (String nameLine : nameLines) {
				add(ct, nameLine, leading);
				leading = Float.NaN;
			}
			add(ct, address.street);
			add(ct, address.getZipCity());
		}

		ct.go();
	}

	/**
	 * Prints the subject line as a two-column table with only a bottom border: a custom subject
	 * spans both columns; otherwise the document type and number fill the left cell and an empty
	 * right-aligned cell fills the right one.
	 */
	private void addSubject(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		PdfPTable table = new PdfPTable(2);
		table.setWidthPercentage(100f);
		table.setWidths(new int[] { 1, 1 });

		String subjectText = documentToPrint instanceof Document.DocumentWithTexts o ? o.getDocumentTexts().subject : null;
		if (!StringUtils.isBlank(subjectText)) {
			PdfPCell subject = subjectCell(subjectText);
			subject.setColspan(2);
			table.addCell(subject);
		} else {
			String documentClassName = getDocumentClassName(documentToPrint);
			table.addCell(subjectCell(documentClassName + " " + documentToPrint.number));
			PdfPCell pageNumber = right(subjectCell(""));
			table.addCell(pageNumber);
		}
		document.add(table);
	}

	/**
	 * A paid invoice is titled with the Receipt resource instead of its class name.
	 */
	private String getDocumentClassName(Document<?, ?> document) {
		String documentClassName = Resources.getString(document.getClass());
		if (document instanceof Invoice invoice && invoice.status == Invoice.InvoiceStatus.paid) {
			documentClassName = Resources.getString("Receipt");
		}
		return documentClassName;
	}

	/**
	 * Returns whether a header paragraph was added, which print uses to pick the spacing before
	 * the position table.
	 */
	private boolean addHeader(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		if (documentToPrint instanceof Document.DocumentWithTexts documentWithTexts && !StringUtils.isBlank(documentWithTexts.getDocumentTexts().header)) {
			addParagraph(document, documentWithTexts.getDocumentTexts().header);
			return true;
		} else {
			return false;
		}
	}
	
	private void addFooter(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		if (documentToPrint instanceof Document.DocumentWithTexts documentWithTexts && !StringUtils.isBlank(documentWithTexts.getDocumentTexts().footer)) {
			addParagraph(document, documentWithTexts.getDocumentTexts().footer);
		}
	}
	
	/**
	 * Shared by header and footer texts: 20 points of space before and a 2-point left indent.
	 */
	private void addParagraph(com.lowagie.text.Document document, String text) {
		Paragraph paragraph = new Paragraph(text, font);
		paragraph.setSpacingBefore(20);
		paragraph.setIndentationLeft(2);
        document.add(paragraph);	
	}
	
	private PdfPCell subjectCell(CharSequence text) {
		PdfPCell cell = new PdfPCell(new Phrase(text != null ? text.toString() : "", headFont));
		cell.setPaddingBottom(mm(3));
		cell.disableBorderSide(Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
		cell.setPaddingTop(mm(2));
		return cell;
	}

	/**
	 * Prints label and value pairs in a four-column grid, two pairs per row; insertion order is
	 * kept by the LinkedHashMap, and a repeated label would overwrite the earlier value.
	 */
	private void addBaseData(com.lowagie.text.Document document, Document<?, ?> documentToPrint) {
		PdfPTable table = new PdfPTable(4);
		table.setWidthPercentage(100f);
		table.setWidths(new int[] { 20, 30, 20, 30 });
		
		LinkedHashMap<String, String> labelValues = new LinkedHashMap<>();
		
		labelValues.put("Datum", DateUtils.format(documentToPrint.date));
		labelValues.put("Kundennummer", documentToPrint.getPerson() != null ? documentToPrint.getPerson().number : "-");

		if (documentToPrint instanceof BusinessDocument) {
			BusinessDocument documentWithCurrency = (BusinessDocument) documentToPrint;
			if (!StringUtils.isEmpty(documentWithCurrency.getDocumentTexts().subject)) {
				// The document number is listed here only when a custom subject replaced the
				// type-and-number subject line.
				labelValues.put(Resources.getString(documentToPrint.getClass()), documentToPrint.number);
			}
			labelValues.put("Währung", documentWithCurrency.currency);
			if (!StringUtils.isEmpty(documentWithCurrency.yourReference)) {
				labelValues.put("Ihre Ref.", documentWithCurrency.yourReference);
			}
			if (!StringUtils.isEmpty(documentWithCurrency.ourReference)) {
				labelValues.put("Unsere Ref.", documentWithCurrency.ourReference);
			}
		}
		
		if (documentToPrint instanceof Invoice) {
			Invoice invoice = (Invoice) documentToPrint;
			if (invoice.dueDate != null) {
				labelValues.put("Zahlbar bis", DateUtils.format(invoice.dueDate));
			}
		}

		if (documentToPrint instanceof Delivery) {
			Delivery delivery = (Delivery) documentToPrint;
			labelValues.put("Auftrag", delivery.sale.number);
			labelValues.put("Auftrag Datum", DateUtils.format(delivery.sale.date));
		}
		
		for (Map.Entry<String, String> entry : labelValues.entrySet()) {
			table.addCell(cell(entry.getKey() + ":"));
			table.addCell(cell(entry.getValue()));
		}
		// An odd number of items especially on the right side of the table would result in a broken border at the end of the table
		if (labelValues.size() % 2 == 1) {
			// Two empty cells complete the half row; for example three pairs give six cells,
			// padded to eight so the last row is full.
			table.addCell(cell(""));
			table.addCell(cell(""));
		}
		bottomBorder(table);
		document.add(table);
	}
	
	private void add(ColumnText columnText, String line) {
		add(columnText, line, Float.NaN);
	}
	
	/**
	 * Blank or null lines are skipped entirely, so missing address parts leave no empty row.
	 */
	private void add(ColumnText columnText, String line, float leading) {
		if (!StringUtils.isBlank(line)) {
			columnText.addElement(new Phrase(leading, line, font));
		}
	}
	
	/**
	 * Returns the larger of the running width and the text's rendered width plus 10 points; blank
	 * or null text counts as 0, so it never shrinks the result.
	 */
	private static float maxWidth(float maxWidth, String text, Font font) {
		return Math.max(maxWidth, !StringUtils.isBlank(text) ? ColumnText.getWidth(new Phrase(text, font)) + 10f : 0f);
	}

	/**
	 * Describes one column of the position table: header title, relative width, the function that
	 * turns a position into cell text, and horizontal alignment, left by default.
	 */
	private static record PositionColumn<P extends DocumentPosition>(String title, int width, Function<P, String> string, int alignment) {
		public PositionColumn(String title, int width, Function<P, String> string) {
			this(title, width, string, Element.ALIGN_LEFT);
		}

		private PdfPCell cellTitle() {
			PdfPCell cell = new PdfPCell(new Phrase(title, headFont));
			cell.setPaddingBottom(mm(2));
			cell.disableBorderSide(Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}

		private PdfPCell cell(P position) {
			PdfPCell cell = new PdfPCell(new Phrase(string.apply(position), font));
			cell.disableBorderSide(Rectangle.BOTTOM | Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
			cell.setPaddingTop(mm(2));
			cell.setHorizontalAlignment(alignment);
			return cell;
		}
	}
	
	/**
	 * Builds the position table: business documents sort their positions first and deliveries
	 * update bundles and parts first, then one header row and one row per position follow.
	 */
	private PdfPTable addPositions(Document<?, ?> document, DocumentPrintFormat format) throws com.lowagie.text.DocumentException  {
		List<PositionColumn> columns = List.of();
		if (document instanceof BusinessDocument) {
			BusinessDocument businessDocument = (BusinessDocument) document;
			businessDocument.sortPositions();
			columns = createPositionColumns(businessDocument, format);
		} else if (document instanceof Delivery) {
			Delivery delivery = (Delivery) document;
			delivery.updateBundleAndParts();
			columns = createPositionColumns(delivery, format);
		}
		
		PdfPTable table = new PdfPTable(columns.size());
		table.setWidthPercentage(100f);
		// The relative widths of each column set add up to 100, whether or not the variant column
		// is present.
		table.setWidths(columns.stream().map(c -> Integer.valueOf(c.width)).mapToInt(i -> i.intValue()).toArray());
		
		for (PositionColumn column : columns) {
			table.addCell(column.cellTitle());
		}

		for (Iterator iterator = document.positions.iterator(); iterator.hasNext();) {
			DocumentPosition<?, ? extends Document<?, ?>> position = (DocumentPosition<?, ? extends Document<?, ?>>) iterator.next();
			// Article parts are not printed as rows of their own.
			if (position instanceof BusinessPosition p && p.type == BusinessPosition.PositionType.articlePart) {
				continue;
			}
			for (PositionColumn column : columns) {
				table.addCell(column.cell(position));
			}
			if (position instanceof BusinessPosition) {
				// A business position may add a reduction row directly below itself.
				afterPosition(table, (BusinessPosition) position, columns);
			}
		}
		bottomBorder(table);
		return table;
	}
		
	/**
	 * Business columns: position, article number, description, optional variant, quantity, price
	 * and amount; the description shrinks from 50 to 38 when a variant column takes 12.
	 */
	protected List<PositionColumn> createPositionColumns(BusinessDocument<?, ?> document, DocumentPrintFormat format) {
		ArrayList<PositionColumn> columns = new ArrayList<>();
		columns.add(new PositionColumn<BusinessPosition<?, ?>>("Pos", 5, p -> p.getPositionText()));
		columns.add(new PositionColumn<BusinessPosition<?, ?>>("Artikelnr", 14, p -> p.number));
		columns.add(new PositionColumn<BusinessPosition<?, ?>>("Beschreibung", document.hasVariations() ? 38 : 50, p -> p.text));
		if (document.hasVariations()) {
			columns.add(new PositionColumn<BusinessPosition<?, ?>>("Variante", 12, p -> p.article != null ? p.article.variant : null));
		}
		columns.add(new PositionColumn<BusinessPosition<?, ?>>("Menge", 7, p -> Rendering.toString(p.qty, Keys.getProperty(p.getKeys().qty)), Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<BusinessPosition<?, ?>>("Preis", 12, p -> Rendering.toString(p.price, Keys.getProperty(p.getKeys().price)), Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<BusinessPosition<?, ?>>("Betrag", 12, p -> Rendering.toString(p.getDisplayValue(), Keys.getProperty(p.getKeys().getDisplayValue())), Element.ALIGN_RIGHT));
		return columns;
	}

	/**
	 * Delivery columns read article data through the sale position and show ordered, open and
	 * delivered quantities; the description shrinks from 45 to 33 when a variant column is added.
	 */
	protected List<PositionColumn> createPositionColumns(Delivery delivery, DocumentPrintFormat format) {
		ArrayList<PositionColumn> columns = new ArrayList<>();
		columns.add(new PositionColumn<DeliveryPosition>("Pos", 5, p -> p.salePosition.getPositionText()));
		columns.add(new PositionColumn<DeliveryPosition>("Artikelnr", 14, p -> p.salePosition.number));
		columns.add(new PositionColumn<DeliveryPosition>("Beschreibung", delivery.hasVariations() ? 33 : 45, p -> p.salePosition.text));
		if (delivery.hasVariations()) {
			columns.add(new PositionColumn<DeliveryPosition>("Variante", 12, p -> p.salePosition.article != null ? p.salePosition.article.variant : null));
		}
		columns.add(new PositionColumn<DeliveryPosition>("Bestellt", 12, DeliveryPosition::getQtyOrderedText, Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<DeliveryPosition>("Offen", 12, DeliveryPosition::getQtyOpenText, Element.ALIGN_RIGHT));
		columns.add(new PositionColumn<DeliveryPosition>("Lieferung", 12, DeliveryPosition::getQtyText, Element.ALIGN_RIGHT));
		return columns;
	}

	/**
	 * Adds a reduction row for positions with a reduction type: empty cells, then the reduction
	 * text over two columns, the reduction and its value.
	 */
	protected void afterPosition(PdfPTable table, BusinessPosition<?, ?> position, List<PositionColumn> columns) {
		if (position.reductionType != null) {
			// The fill count makes the row exactly as wide as the table: with 6 columns, 2 empty
			// cells plus a two-column text cell and two value cells give 6.
			for (int i = 0; i < columns.size() - 4; i++) {
				table.addCell(cell(""));
			}
			PdfPCell reductionTextCell = right(cell(position.reductionText));
			reductionTextCell.setColspan(2);
			table.addCell(reductionTextCell);

			table.addCell(right(cell(Rendering.render(position.reduction, Keys.getProperty(position.getKeys().reduction)))));
			table.addCell(right(cell(Rendering.render(position.getReductionValue(), Keys.getProperty(position.getKeys().getReductionValue())))));
		}
	}

	/**
	 * Builds the totals table with five columns of widths 12/52/12/12/12; every row is five cells
	 * wide, so padding and colspans are counted to fill exactly five.
	 */
	private PdfPTable addTotal(BusinessDocument<?, ?> document) throws com.lowagie.text.DocumentException {
		PdfPTable table = new PdfPTable(5);
		table.setWidthPercentage(100f);
		table.setWidths(new int [] {12, 52, 12, 12, 12});
		table.getDefaultCell().disableBorderSide(Rectangle.BOTTOM | Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
		// Keeps the totals block on one page instead of splitting it across a page break.
		table.setKeepTogether(true);
		
		BusinessDocument.DocumentValues values = document.calcValues();
		
		// Without VAT, the rounding row, if any, is followed by two empty cells that start the
		// Total row.
		if (!document.showVat()) {
			rounding(document, table, values);
			table.addCell(cell(""));
			table.addCell(cell(""));
		} else {
			// With prices including VAT, the two cells before Total show the VAT note and text
			// instead.
			if (document.pricesInclVat()) {
				rounding(document, table, values);
				table.addCell(cell("Inkl. MwSt"));
				table.addCell(cell(document.getVatText(values)));
			} else {
				boolean first = true;
				// With prices excluding VAT, each tax rate gets its own row; only the first row
				// carries the MwSt label and extra top padding to set it off from the positions.
				for (Map.Entry<BigDecimal, BusinessDocument.ValueAndVat> vatByTaxRate : values.valueAndVatByTaxRate().entrySet()) {
					table.addCell(cell(""));
					table.addCell(cell(""));
					if (first) {
						table.addCell(right(cell("MwSt")));
					} else {
						table.addCell(cell(""));						
					}
					table.addCell(right(cell(Rendering.toString(vatByTaxRate.getKey(), Keys.getProperty(document.getKeys().vatPercent)) + "%")));
					table.addCell(right(cell(Rendering.toString(vatByTaxRate.getValue().vat, Keys.getProperty(document.getKeys().value)))));
					if (first) {
						for (PdfPCell c : table.getRow(table.size() - 1).getCells()) {
							c.setPaddingTop(20);
						}
						first = false;
					}
				}
				rounding(document, table, values);
			}
		}
		
		// In the per-rate case the rounding row ends a full row, so two empty cells are needed
		// here to start the Total row.
		if (document.showVat() && !document.pricesInclVat()) {
			table.addCell(cell(""));
			table.addCell(cell(""));
		}

		PdfPCell cell;

		cell = right(cell("Total", headFont));
		table.addCell(cell);
		table.addCell(right(cell(document.currency, headFont)));
		cell = right(cell(document.value != null ? Rendering.toString(document.value, Keys.getProperty(document.getKeys().value)) : null, headFont));
		table.addCell(cell);
		// The Total row gets 20 points of top padding and then a bottom border.
		for (PdfPCell c : table.getRow(table.size() - 1).getCells()) {
			c.setPaddingTop(20);
		}
		bottomBorder(table);

		if (document instanceof Invoice) {
			Invoice invoice = (Invoice) document;
			// Paid and open amounts are shown only when the invoice has a non-empty paid value.
			if (!EmptyObjects.isEmpty(invoice.valuePaid)) {
				table.addCell(cell(""));
				table.addCell(cell(""));
				table.addCell(right(cell("Bezahlt")));
				table.addCell(right(cell(document.currency)));
				table.addCell(right(cell(Rendering.toString(invoice.valuePaid, Keys.getProperty(Invoice.$.valuePaid)))));
				bottomBorder(table);

				table.addCell(cell(""));
				table.addCell(cell(""));
				table.addCell(right(cell("Offen", headFont)));
				table.addCell(right(cell(document.currency, headFont)));
				table.addCell(right(cell(Rendering.toString(invoice.getValueOpen(), Keys.getProperty(Invoice.$.getValueOpen())), headFont)));
				bottomBorder(table);
			}
		}
		
		return table;
	}

	/**
	 * Adds a full row for the rounding amount only when it is non-zero: two empty cells, a
	 * two-column label and the value make five cells.
	 */
	protected void rounding(BusinessDocument<?, ?> document, PdfPTable table, BusinessDocument.DocumentValues documentValues) {
		if (documentValues.roundingValue().signum() != 0) {
			table.addCell(cell(""));
			table.addCell(cell(""));
			PdfPCell cell = right(cell("Rundungsbetrag"));
			cell.setColspan(2);
			table.addCell(cell);
			table.addCell(right(cell(Rendering.toString(documentValues.roundingValue(), Keys.getProperty(document.getKeys().value)))));
		}
	}
	
	/**
	 * A null text becomes an empty cell, so callers can pass optional values directly.
	 */
	private static PdfPCell cell(CharSequence text) {
		return cell(new Phrase(text != null ? text.toString() : "", font));
	}
	
	private static PdfPCell cell(String text, Font font) {
		return cell(new Phrase(text, font));
	}
	
	/**
	 * Cells are borderless by default; bottomBorder later enables the line under the last row.
	 */
	private static PdfPCell cell(Phrase phrase) {
		PdfPCell cell = new PdfPCell(phrase);
		cell.disableBorderSide(Rectangle.BOTTOM | Rectangle.TOP | Rectangle.LEFT | Rectangle.RIGHT);
		cell.setPaddingTop(mm(2));
		return cell;
	}

	private static PdfPCell right(PdfPCell cell) {
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		return cell;
	}

	private static PdfPCell bottomBorder(PdfPCell cell, boolean enable) {
		if (enable) {
			cell.enableBorderSide(Rectangle.BOTTOM);
		}
		return cell;
	}
	
	/**
	 * Underlines the last row added so far and gives it 2.5 mm of bottom padding; an empty table
	 * is returned unchanged, and null entries in the row are skipped.
	 */
	private static PdfPTable bottomBorder(PdfPTable table) {
		if (table.size() > 0) {
			PdfPRow lastRow = table.getRow(table.size() - 1);
			for (PdfPCell cell : lastRow.getCells()) {
				if (cell != null) {
					cell.enableBorderSide(Rectangle.BOTTOM);
					cell.setPaddingBottom(mm(5) / 2f);
				}
			}
		}
		return table; 
	}
	
	/**
	 * Page event that draws the footer lines at the bottom of every page; print registers it only
	 * when the format has footer text.
	 */
	public static class DocumentFooter extends PdfPageEventHelper {
		private final DocumentPrintFormat format;
		private final PdfPTable table;
		
		public DocumentFooter(DocumentPrintFormat format, com.lowagie.text.Document document) {
			this.format = format;
			
			// Without footer text the table stays null and getHeight returns 0, which print uses
			// to leave out the footer.
			if (!StringUtils.isEmpty(format.footerLine1)) {
				table = new PdfPTable(1);
				table.setWidthPercentage(100);
				table.setWidths(new int[] { 1 });
				// A total width must be set, or getTotalHeight cannot compute the height used for
				// the margin. The document's margins are not set yet, so they are taken from the format.
				table.setTotalWidth(document.getPageSize().getWidth() - mm(format.marginLeft) - mm(format.marginRight));

				// Each newline-separated footer line becomes one row; the centered footer type
				// centres each row.
				String[] footerLines = format.footerLine1.split("\n");
				for (String footerLine : footerLines) {
					Phrase p = new Phrase(footerLine, font);
					PdfPCell c = cell(p);
					if (format.footerType == DocumentPrintFormat.FooterType.centered) {
						c.setHorizontalAlignment(Element.ALIGN_CENTER);
					}
					table.addCell(c);
				}
			} else {
				table = null;
			}
		}
		
		float getHeight() {
			return table != null ? table.getTotalHeight() : 0f;
		}
		
		@Override
		public void onEndPage(PdfWriter writer, com.lowagie.text.Document document) {
			try {
				PdfContentByte canvas = writer.getDirectContent();
				canvas.beginMarkedContentSequence(new PdfName("Artifact"));

				// Writes all rows with the table's top edge at marginBottom plus its height, so
				// the bottom of the footer rests on the bottom margin; the Artifact marking keeps
				// it out of the page's structured content.
				table.writeSelectedRows(0, -1, document.left(), mm(format.marginBottom) + table.getTotalHeight(), canvas);

				canvas.endMarkedContentSequence();
			} catch (com.lowagie.text.DocumentException de) {
				throw new RuntimeException(de);
			}
		}
	}
}

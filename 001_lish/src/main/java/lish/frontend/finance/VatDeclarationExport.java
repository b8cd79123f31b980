/*
 * Proposes the previous calendar quarter, agreed consideration and the net method, and lets the
 * user confirm period and both methods. The backend computes the figures. The result is written
 * with a StAX writer into memory, then re-read through an identity transformer that indents it,
 * and stored as a file named after the reporting period. Afterwards the file list page is shown.
 */
package lish.frontend.finance;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.IsoFields;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lish.backend.finance.VatDeclarationLoader;
import lish.backend.sync.FileUtil;
import lish.frontend.sync.FileTablePage;
import lish.model.admin.Settings;
import lish.model.finance.vatdeclaration.FormOfReporting;
import lish.model.finance.vatdeclaration.GrossOrNet;
import lish.model.finance.vatdeclaration.TurnoverTaxRate;
import lish.model.finance.vatdeclaration.VatDeclaration;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;

/**
 * Asks for the period, lets VatDeclarationLoader compute the VAT declaration and writes it as XML
 * (elements after eCH-0217) into the "out" directory.
 */
public class VatDeclarationExport extends Editor.SimpleEditor<VatDeclaration> {

	private static final String NAMESPACE = "http://www.ech.ch/xmlns/eCH-0217/1";

	@Override
	protected VatDeclaration createObject() {
		VatDeclaration vatDeclaration = new VatDeclaration();
		// the quarter before the current one, as mostly declared
		LocalDate quarterStart = LocalDate.now().with(IsoFields.DAY_OF_QUARTER, 1).minusMonths(3);
		// DAY_OF_QUARTER 1 gives the first day of the current quarter, and three months back the
		// start of the previous one, also across the year change: in the first quarter this is
		// October of the year before. The end is the day before the following quarter starts.
		vatDeclaration.generalInformation.reportingPeriodFrom = quarterStart;
		vatDeclaration.generalInformation.reportingPeriodTill = quarterStart.plusMonths(3).minusDays(1);
		vatDeclaration.generalInformation.formOfReporting = FormOfReporting.Vereinbart;
		vatDeclaration.effectiveReportingMethod.grossOrNet = GrossOrNet.Netto;
		return vatDeclaration;
	}

	@Override
	protected Form<VatDeclaration> createForm() {
		Form<VatDeclaration> form = new Form<>(2);
		form.line(Form.notEmpty(VatDeclaration.$.generalInformation.reportingPeriodFrom), Form.notEmpty(VatDeclaration.$.generalInformation.reportingPeriodTill));
		form.line(Form.notEmpty(VatDeclaration.$.generalInformation.formOfReporting), Form.notEmpty(VatDeclaration.$.effectiveReportingMethod.grossOrNet));
		return form;
	}

	@Override
	protected VatDeclaration save(VatDeclaration vatDeclaration) {
		VatDeclaration result = Backend.execute(new VatDeclarationLoader(vatDeclaration));
		// The name uses the period of the computed result in ISO form, so exporting the same
		// period again targets the same file name.
		File file = new File(FileUtil.FileCategory.out.getDirectory(true).get(),
				"vat_" + result.generalInformation.reportingPeriodFrom + "_" + result.generalInformation.reportingPeriodTill + ".xml");
		try {
			ByteArrayOutputStream xml = new ByteArrayOutputStream();
			// The document is first built in memory, so the file is only written once the whole
			// XML was produced without a stream error.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(xml, "utf-8");
			write(writer, result);
			writer.close();
			// written again through a transformer only to get the file indented
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			// The bytes are decoded with the same UTF-8 encoding the writer used, and the identity
			// transformer copies the document into the file, adding indentation.
			transformer.transform(new StreamSource(new StringReader(xml.toString(StandardCharsets.UTF_8))), new StreamResult(file));
		} catch (XMLStreamException | TransformerException x) {
			// Both failure kinds are rethrown unchecked, so save returns no result.
			throw new RuntimeException(x);
		}
		return result;
	}

	@Override
	protected void finished(VatDeclaration result) {
		Frontend.show(new FileTablePage());
	}

	private static void write(XMLStreamWriter writer, VatDeclaration vatDeclaration) throws XMLStreamException {
		Settings settings = Settings.get();
		// The declared encoding matches the utf-8 the writer was created with.
		writer.writeStartDocument("utf-8", "1.0");
		writer.writeStartElement("VATDeclaration");
		// Declared on the root element before any child; the children are written without
		// namespace and so fall under this default namespace in the document.
		writer.writeDefaultNamespace(NAMESPACE);

		writer.writeStartElement("generalInformation");
		write(writer, "uid", settings.uid);
		write(writer, "organisationName", settings.name);
		// Nanoseconds are dropped so the time carries no fraction of a second.
		write(writer, "generationTime", LocalDateTime.now().withNano(0).toString());
		write(writer, "reportingPeriodFrom", vatDeclaration.generalInformation.reportingPeriodFrom.toString());
		write(writer, "reportingPeriodTill", vatDeclaration.generalInformation.reportingPeriodTill.toString());
		// codes of eCH-0217: 1 agreed, 2 received consideration
		write(writer, "formOfReporting", vatDeclaration.generalInformation.formOfReporting == FormOfReporting.Vereinbart ? "1" : "2");
		writer.writeEndElement();

		writer.writeStartElement("turnoverComputation");
		VatDeclaration.TurnoverComputation turnover = vatDeclaration.turnoverComputation;
		write(writer, "totalConsideration", turnover.totalConsideration);
		write(writer, "suppliesToForeignCountries", turnover.suppliesToForeignCountries);
		write(writer, "suppliesAbroad", turnover.suppliesAbroad);
		write(writer, "transferNotificationProcedure", turnover.transferNotificationProcedure);
		write(writer, "suppliesExemptFromTax", turnover.suppliesExemptFromTax);
		write(writer, "reductionOfConsideration", turnover.reductionOfConsideration);
		writer.writeEndElement();

		writer.writeStartElement("effectiveReportingMethod");
		VatDeclaration.EffectiveReportingMethod method = vatDeclaration.effectiveReportingMethod;
		// codes of eCH-0217: 1 net, 2 gross
		write(writer, "grossOrNet", method.grossOrNet == GrossOrNet.Netto ? "1" : "2");
		write(writer, "opted", method.opted);
		// One suppliesPerTaxRate element per rate, in list order; an empty list writes none.
		for (TurnoverTaxRate rate : method.suppliesPerTaxRate) {
			writer.writeStartElement("suppliesPerTaxRate");
			write(writer, "taxRate", rate.taxRate);
			write(writer, "turnover", rate.turnover);
			writer.writeEndElement();
		}
		write(writer, "inputTaxMaterialAndServices", method.inputTaxMaterialAndServices);
		write(writer, "inputTaxInvestments", method.inputTaxInvestments);
		writer.writeEndElement();

		writer.writeEndElement();
		writer.writeEndDocument();
	}

	// like OpenTransWriter empty values are left out
	private static void write(XMLStreamWriter writer, String element, Object value) throws XMLStreamException {
		// Null values and values whose text is empty produce no element at all, so the file only
		// holds what was set.
		if (value != null && !value.toString().isEmpty()) {
			writer.writeStartElement(element);
			// BigDecimal goes through toPlainString so amounts never appear in exponent form, for
			// example 1E+3 is written as 1000.
			writer.writeCharacters(value instanceof BigDecimal number ? number.toPlainString() : value.toString());
			writer.writeEndElement();
		}
	}
}

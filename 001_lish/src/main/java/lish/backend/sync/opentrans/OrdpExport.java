/*
 * Table-page action that exports the selected document as an openTRANS order file. It loads the
 * full document using the view's type class and id, and streams it through OpenTransWriter into
 * memory. It then re-serializes that XML with indentation into an ordp_ file named with the
 * current milliseconds, in the configured uploadPath directory. Any failure is rethrown unchecked.
 */
package lish.backend.sync.opentrans;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import lish.model.document.BusinessDocument;
import lish.model.document.DocumentView;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.page.TablePage;

public class OrdpExport extends TablePage.AbstractObjectAction<DocumentView> {

	@Override
	public void run() {
		// The class from documentType must be a BusinessDocument subtype, otherwise this cast
		// throws ClassCastException.
		BusinessDocument<?, ?> document = (BusinessDocument<?, ?>) Backend.read(getSelectedObject().documentType.getClazz(), getSelectedObject().id);
		
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
			XMLOutputFactory output = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = output.createXMLStreamWriter(baos);
			
			// This try block must end before the buffer is read, because closing OpenTransWriter
			// is what flushes the StAX output into baos.
			try (OpenTransWriter openTransWriter = new OpenTransWriter(writer)) {
				openTransWriter.order(document);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			String xml = new String(baos.toByteArray(), StandardCharsets.UTF_8);
			File dir = new File(Configuration.get("uploadPath"));
			
			try (OutputStream outputStream = new FileOutputStream(new File(dir, "ordp_" + System.currentTimeMillis() + ".xml"))) {
				TransformerFactory transformerFactory = TransformerFactory.newInstance();
				Transformer transformer = transformerFactory.newTransformer();
				// The StAX output has no line breaks; passing it through an identity Transformer
				// adds the indentation.
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
				transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
				StreamSource source = new StreamSource(new StringReader(xml));
				transformer.transform(source, new StreamResult(outputStream));
			}
		} catch (IOException | TransformerException | XMLStreamException e) { 
			throw new RuntimeException(e);
		}
	}

}

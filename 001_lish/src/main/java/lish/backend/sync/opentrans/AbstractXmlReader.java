package lish.backend.sync.opentrans;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Base of the XML readers. It walks through the document and tells the subclass each element by
 * its path of local names (e.g. "Document/BkToCstmrStmt/Stmt"), at its start and at its end with
 * its text.
 */
public abstract class AbstractXmlReader implements AutoCloseable {

	private final XMLStreamReader reader;
	private final List<String> path = new ArrayList<>();
	private final StringBuilder text = new StringBuilder();

	protected AbstractXmlReader(InputStream inputStream) throws IOException {
		try {
			reader = XMLInputFactory.newInstance().createXMLStreamReader(inputStream);
		} catch (XMLStreamException x) {
			throw new IOException(x);
		}
	}

	public void read() throws IOException {
		try {
			while (reader.hasNext()) {
				switch (reader.next()) {
				case XMLStreamConstants.START_ELEMENT -> {
					// Local names only, so namespace prefixes don't change the path.
					path.add(reader.getLocalName());
					// Text is collected per element. For an element with children, end sees only
					// the text after its last child.
					text.setLength(0);
					// false ends reading at once, without end calls for the elements still open.
					if (!start(getPath())) {
						return;
					}
				}
				// Text can arrive in several events, so it is appended.
				case XMLStreamConstants.CHARACTERS, XMLStreamConstants.CDATA -> text.append(reader.getText());
				case XMLStreamConstants.END_ELEMENT -> {
					// The path passed to end still includes this element.
					end(getPath(), text.toString().strip());
					text.setLength(0);
					path.remove(path.size() - 1);
				}
				default -> {
					// comments and processing instructions don't matter
				}
				}
			}
		} catch (XMLStreamException x) {
			throw new IOException(x);
		}
	}

	private String getPath() {
		return String.join("/", path);
	}

	/**
	 * @param path
	 *            the local names from the root to the element
	 * @return false to stop reading
	 */
	protected boolean start(String path) {
		return true;
	}

	/**
	 * @param text
	 *            the text of the element, stripped, empty if it has none
	 */
	protected void end(String path, String text) {
		// nothing to do
	}

	protected String getNamespaceURI() {
		// Namespace of the element the reader currently stands on, which is that element during
		// start.
		return reader.getNamespaceURI();
	}

	@Override
	public void close() throws IOException {
		try {
			reader.close();
		} catch (XMLStreamException x) {
			throw new IOException(x);
		}
	}

	/**
	 * Reads only the root element, to tell the kind of a XML file by its namespace or its tag.
	 */
	public static class FirstTagReader extends AbstractXmlReader {
		private String firstTag, namespaceURI;

		public FirstTagReader(InputStream inputStream) throws IOException {
			super(inputStream);
		}

		@Override
		protected boolean start(String path) {
			// Called for the root only, so the path is just its local name.
			firstTag = path;
			// Read now, while the reader still stands on the root.
			namespaceURI = super.getNamespaceURI();
			return false;
		}

		public String getFirstTag() {
			return firstTag;
		}

		@Override
		public String getNamespaceURI() {
			return namespaceURI;
		}
	}
}

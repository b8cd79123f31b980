/*
 * Serializes one BusinessDocument as an openTRANS 2.1 ORDER document through a StAX
 * XMLStreamWriter. The constructor emits the XML declaration. order() then writes ORDER_HEADER,
 * ORDER_ITEM_LIST and ORDER_SUMMARY in that order through private helpers; each helper opens its
 * element, writes its children and closes it, so start and end calls must stay paired for the
 * nesting to come out right. Optional text goes through write(), which drops empty values, while
 * ids and party ids are written every time. close() flushes and closes the wrapped writer, and
 * OrdpExport relies on that to get complete bytes before reading its buffer.
 */
package lish.backend.sync.opentrans;

import java.time.LocalDateTime;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.purchase.Purchase;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

import org.minimalj.util.StringUtils;

public class OpenTransWriter implements AutoCloseable {
	/**
	 * The only state; every helper appends to this writer in call order, so the order of calls
	 * inside each helper is the element order in the output.
	 */
	private final XMLStreamWriter writer;
	
	public OpenTransWriter(XMLStreamWriter writer) throws XMLStreamException {
		this.writer = writer;
		writer.writeStartDocument("utf-8", "1.0");
	}
	
	/**
	 * Writes one complete ORDER root element, so it is meant to be called once per writer, since
	 * XML allows a single root.
	 */
	public void order(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER");
		// The namespace is emitted as a plain attribute, so the unprefixed child elements fall
		// into this default namespace for any reader.
		writer.writeAttribute("xmlns", "http://www.opentrans.org/XMLSchema/2.1");
		writer.writeAttribute("version", "2.1");
		writer.writeAttribute("type", "standard");
		
		orderHeader(document);
		orderItemList(document);
		orderSummary(document);
		
		writer.writeEndElement();
	}

	@Override
	public void close() throws Exception {
		writer.flush();
		writer.close();
	}
	
	/**
	 * Emits the element only when the value is non-empty per StringUtils.isEmpty, so optional
	 * fields leave no empty tags behind.
	 */
	private void write(String element, String value) throws XMLStreamException {
		if (!StringUtils.isEmpty(value)) {
			writer.writeStartElement(element);
			writer.writeCharacters(value);
			writer.writeEndElement();
		}
	}
	
	private void orderHeader(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_HEADER");
	
		controlInfo(document);
		orderInfo(document);

		writer.writeEndElement();
	}

	private void controlInfo(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("CONTROL_INFO");
		// LocalDateTime.toString gives an ISO-8601 local time with no zone offset.
		write("GENERATION_DATE", LocalDateTime.now().toString());
		writer.writeEndElement();
	}	

	private void orderInfo(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_INFO");
		orderId(document);
		// Only the document's date is kept; atStartOfDay fixes the time to midnight, printed as
		// T00:00.
		write("ORDER_DATE", document.date.atStartOfDay().toString());
		write("LANGUAGE", "ger");
		parties(document);
		customerOrderReference(document);
		orderPartiesReference(document);
		write("CURRENCY", document.currency);
		writer.writeEndElement();
	}	

	private void orderId(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_ID");
		// Written directly rather than via write(), so ORDER_ID is always present.
		writer.writeCharacters(Integer.toString(document.id));
		writer.writeEndElement();
	}

	/**
	 * Constant names are written verbatim as PARTY_ROLE text, so renaming them changes the XML.
	 */
	public enum PartyRole {
		buyer, supplier, delivery, marketplace
	}
	
	private void parties(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("PARTIES");
		party(document, PartyRole.buyer);
		party(document, PartyRole.supplier);
		writer.writeEndElement();
	}

	/**
	 * Names become the type attribute of PARTY_ID.
	 */
	public enum PartyIdType {
		buyer_specific, gln
	}
	
	/**
	 * Picks the address by document kind. For a Purchase, the own address from Settings fills
	 * buyer and the document address fills supplier; for a Sale it is the reverse. Any other
	 * document type gets a PARTY with ids and role but no ADDRESS.
	 */
	private void party(BusinessDocument<?, ?> document, PartyRole partyRole) throws XMLStreamException {
		writer.writeStartElement("PARTY");
	
		boolean isPurchase = document instanceof Purchase;
		boolean isSale = document instanceof Sale;
		
		// Every party, whatever its role, gets these same two fixed id values.
		partyId(document, PartyIdType.buyer_specific, "42");
		partyId(document, PartyIdType.gln, "todo");
		write("PARTY_ROLE", partyRole.name());
		
		if ((partyRole == PartyRole.buyer && isPurchase) || (partyRole == PartyRole.supplier && isSale)) {
			address(Settings.get().postal, Settings.get().email);
		} else if ((partyRole == PartyRole.buyer && isSale) || (partyRole == PartyRole.supplier && isPurchase)) {
			address(Address.of(document.address), document.email);
		}
		
		writer.writeEndElement();
	}

	private void partyId(BusinessDocument<?, ?> document, PartyIdType partyIdType, String value) throws XMLStreamException {
		writer.writeStartElement("PARTY_ID");
		writer.writeAttribute("type", partyIdType.name());
		writer.writeCharacters(value);
		writer.writeEndElement();
	}
	
	private void address(Address address, String email) throws XMLStreamException {
		writer.writeStartElement("ADDRESS");
		// Element order here is the order in the output; any empty field is left out.
		write("NAME", address.names);
		write("STREET", address.street);
		write("ZIP", address.zip);
		write("CITY", address.city);
		write("COUNTRY_CODED", address.country);
		write("EMAIL", email);
		writer.writeEndElement();
	}
	
	private void customerOrderReference(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("CUSTOMER_ORDER_REFERENCE");
		// This reference and both id references below reuse the document id, the same value as
		// ORDER_ID.
		write("ORDER_ID", Integer.toString(document.id));
		writer.writeEndElement();
    }

	private void orderPartiesReference(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_PARTIES_REFERENCE");
		write("BUYER_IDREF", Integer.toString(document.id));
		write("SUPPLIER_IDREF", Integer.toString(document.id));
		writer.writeEndElement();
	}
	
	private void orderItemList(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_ITEM_LIST");
		// One ORDER_ITEM per position, in list order; with no positions the list element is
		// written empty.
		for (BusinessPosition<?, ?> position : document.positions) {
			orderItem(document, position);
		}
		writer.writeEndElement();
	}
	
	private void orderItem(BusinessDocument<?, ?> document, BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("ORDER_ITEM");
		write("LINE_ITEM_ID", position.getPositionText());
		productId(position);
		// toPlainString avoids exponent notation, e.g. a quantity held as 1E+2 is written as 100.
		write("QUANTITY", position.qty.toPlainString());
		write("ORDER_UNIT", position.article.articleBase.articleUnit.id);
		productPriceFix(position);
		if (position instanceof SalePosition) { // also not for purchases
			SalePosition salePosition = (SalePosition) position;
			write("PRICE_LINE_AMOUNT", salePosition.value.toPlainString());
		}
		writer.writeEndElement();
	}

	private void productId(BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("PRODUCT_ID");
		write("SUPPLIER_PID", position.article.number);
		write("INTERNATIONAL_PID", position.article.barcode);
		write("DESCRIPTION_SHORT", position.text);
		writer.writeEndElement();
	}
	
	private void productPriceFix(BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("PRODUCT_PRICE_FIX");
		// PRICE_AMOUNT uses the getPrice(false) variant; TAX_AMOUNT below is derived from it.
		write("PRICE_AMOUNT", position.getPrice(false).toPlainString());
		taxDetailsFix(position);
		writer.writeEndElement();
	}
	
	private void taxDetailsFix(BusinessPosition<?, ?> position) throws XMLStreamException {
		writer.writeStartElement("TAX_DETAILS_FIX");
		write("TAX_TYPE", "vat");
		write("TAX", position.vatPercent.toPlainString());
		// Tax is the difference of the two price variants, e.g. getPrice(true) 10.80 and
		// getPrice(false) 10.00 give 0.80.
		write("TAX_AMOUNT", position.getPrice(true).subtract(position.getPrice(false)).toPlainString());
		writer.writeEndElement();
	}
	
	private void orderSummary(BusinessDocument<?, ?> document) throws XMLStreamException {
		writer.writeStartElement("ORDER_SUMMARY");
		// Counts positions, not units: two positions with quantities 3 and 5 give 2.
		write("TOTAL_ITEM_NUM", Integer.toString(document.positions.size()));
		write("TOTAL_AMOUNT", document.value.toPlainString());
		writer.writeEndElement();
	}
	
}

/*
 * Delivery address element that passes true to the document address base and takes its caption
 * from the Delivery.address resource.
 */
package lish.frontend.sale;

import lish.frontend.document.DocumentAddressFormElement;

import org.minimalj.util.resources.Resources;

public class DeliveryAddressFormElement extends DocumentAddressFormElement {

	public DeliveryAddressFormElement(String property) {
		super(property, true);
	}
	
	@Override
	public String getCaption() {
		return Resources.getString("Delivery.address");
	}
	
}

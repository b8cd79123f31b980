/*
 * Table of offers, either all of them or, with the second constructor, with a person handed to the
 * base table page.
 */
package lish.frontend.sale;

import lish.frontend.document.DocumentTablePage;
import lish.model.person.Person;
import lish.model.sale.Offer;
import lish.model.sale.OfferPosition;

public class OfferTablePage extends DocumentTablePage<Offer, OfferPosition> {

	public OfferTablePage() {
		super(Offer.$);
	}
	
	public OfferTablePage(Person person) {
		super(Offer.$, person);
	}
}

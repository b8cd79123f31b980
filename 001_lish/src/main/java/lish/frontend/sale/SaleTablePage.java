/*
 * Lists sales in the generic document table, either all of them or those of one person. It adds a
 * sale type column, the currency and value columns, and a sale type filter.
 */
package lish.frontend.sale;

import java.util.Collection;
import java.util.List;

import lish.backend.document.DocumentLoader;
import lish.frontend.document.DocumentTablePage;
import lish.frontend.util.FormElementList;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;

public class SaleTablePage extends DocumentTablePage<Sale, SalePosition> {

	public SaleTablePage() {
		super(Sale.$);
	}

	public SaleTablePage(Person person) {
		super(Sale.$, person);
	}

	@Override
	protected Collection<Object> createTypeColumns() {
		return List.of(DocumentView.$.saleType);
	}

	@Override
	protected Collection<Object> getAdditionalColumns() {
		return List.of(DocumentView.$.currency, DocumentView.$.value, DocumentView.$.valueInvoiced, DocumentView.$.valuePaid);
	}

	@Override
	protected FormElementList getFilterFormElements() {
		FormElementList elements = super.getFilterFormElements();
		// Sale type is appended after the filter elements of the generic document table.
		elements.add(DocumentLoader.DocumentFilter.$.saleType);
		return elements;
	}
}

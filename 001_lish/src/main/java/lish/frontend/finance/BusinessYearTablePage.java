/*
 * Loads every business year and shows it with closing date and profit or loss; the editor among
 * the table actions receives the selection, as it is a TablePage.ObjectAction.
 */
package lish.frontend.finance;

import java.util.List;

import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.PageAction;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

/**
 * The business years, newest first, with opening a new year, editing the open one and the VAT
 * methods.
 */
public class BusinessYearTablePage extends TablePage<BusinessYear> {

	@Override
	protected Object[] getColumns() {
		return new Object[] {
			BusinessYear.$.name,
			BusinessYear.$.start,
			BusinessYear.$.end,
			BusinessYear.$.getClosingDate(),
			BusinessYear.$.getProfitLoss()
		};
	}

	@Override
	protected List<BusinessYear> load() {
		// The start field is the sort key and false makes it descending, so years are ordered by
		// start, not by end.
		return Backend.find(BusinessYear.class, By.all().order(BusinessYear.$.start, false));
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new BusinessYearCreator(), new BusinessYearEditor(), new PageAction(new VatMethodTablePage()));
	}

}

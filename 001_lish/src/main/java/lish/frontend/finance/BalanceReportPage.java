/*
 * Produces a balance report: BilanzLoader returns one item per account for a report date and an
 * optional reference date, and a filter object builds the matching saldo and change columns. On a
 * JsonFrontend, getContent builds two tables side by side, and refresh splits the loaded items
 * between them by the first digit of the account number. Other frontends use the single table of
 * TableDetailPage. Filter edits don't reload by themselves: immediateRefresh is false and the form
 * listener is empty, so new values take effect when refresh runs. Selecting an item shows its
 * transactions in one reused AccountTrxTablePage.
 */
package lish.frontend.finance;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lish.backend.finance.BilanzLoader;
import lish.frontend.document.Calculation;
import lish.model.finance.Account;
import lish.model.finance.BusinessYear;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonTable;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.Routing;
import org.minimalj.frontend.page.TableDetailPage;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.util.Codes;
import org.minimalj.util.resources.Resources;

public class BalanceReportPage extends TableDetailPage<BalanceReportPage.AccountReportItem> {

	private AccountReportFilter filter = new AccountReportFilter();
	private AccountTrxTablePage detailPage;
	
	private JsonTable<AccountReportItem> aktivTable;
	private JsonTable<AccountReportItem> passivTable;

	public BalanceReportPage() {
		// Overrides the filter's SOLL_HABEN default so this report starts with a single signed
		// saldo column.
		filter.saldoDisplay = AccountReportFilter.SaldoDisplay.PLUS_MINUS;
	}
	
	@Override
	public Frontend.IContent getContent() {
		// Only the JSON frontend gets the split layout; other frontends keep the inherited single
		// table, and aktivTable stays null.
		if (!(Frontend.getInstance() instanceof JsonFrontend)) {
			return super.getContent();
		}
		JsonFrontend jsonFrontend = (JsonFrontend) Frontend.getInstance();
		Object[] columns = getColumns();
		// Both tables get the same column array, so the aktiv and passiv sides line up column for
		// column.
		aktivTable = (JsonTable<AccountReportItem>) Frontend.getInstance().createTable(columns, false, this);
		aktivTable.setFilterVisible(false);
		passivTable = (JsonTable<AccountReportItem>) Frontend.getInstance().createTable(columns, false, this);
		passivTable.setFilterVisible(false);
		Frontend.IComponent bothTable = Frontend.getInstance().createHorizontalGroup(aktivTable, passivTable);
		Action refreshAction = new Action(Resources.getString("RefreshAction")) {
			@Override
			public void run() {
				refresh();
			}
		};
		// aktivTable is already set at this point, so this refresh goes into the split branch and
		// fills both tables before the content is returned.
		refresh();
		return jsonFrontend.createFilteredTable(getOverview(), bothTable, refreshAction, null);
	}

	@Override
	public void refresh() {
		// A null aktivTable means getContent took the superclass path, so the inherited refresh
		// must handle the reload.
		if (aktivTable != null) {
			Object[] newColumns = getColumns();
			// Columns are rebuilt on each refresh because they depend on changeType, referenceDate
			// and saldoDisplay in the filter.
			aktivTable.setColumns(newColumns);
			passivTable.setColumns(newColumns);
			List<AccountReportItem> items = load();
			// Account 1020 has first digit 1 and lands in the aktiv table, while 2000 lands in the
			// passiv table; an item whose first digit is 0 or lower appears in neither.
			aktivTable.setObjects(items.stream().filter(i -> i.account.getFirstDigit() == 1).toList());
			passivTable.setObjects(items.stream().filter(i -> i.account.getFirstDigit() > 1).toList());
		} else {
			super.refresh();
		}
	}
	
	@Override
	protected Frontend.FormContent getOverview() {
		Form<AccountReportFilter> form = new Form<>(true, 4, 50);

		form.line(AccountReportFilter.$.date, AccountReportFilter.$.changeType, AccountReportFilter.$.referenceDate, AccountReportFilter.createSaldoDisplayFormElement());
		
		// The change listener is deliberately empty: edits only update filter, and the table
		// reloads on the refresh action.
		form.setChangeListener(f -> {
			// do nothing. 
		});
		BusinessYear businessYear = BusinessYear.getAt(LocalDate.now());
		// Resets the reference date every time the form is built, to the start of the current
		// business year, or to 1 January of the current year when no business year contains today.
		filter.referenceDate = businessYear != null ? businessYear.start : LocalDate.now().withDayOfYear(1);
		form.setObject(filter);
		return form.getContent();
	}
	
	@Override
	protected boolean immediateRefresh() {
		return false;
	}

	@Override
	protected Object[] getColumns() {
		return filter.getColumns();
	}
		
	protected List<AccountReportItem> load() {
		// The reference date goes to the loader only when a change type is chosen and the date is
		// valid; otherwise null is passed, and no comparison values are requested.
		LocalDate referenceDate = (filter.changeType != null && !InvalidValues.isInvalid(filter.referenceDate)) ? filter.referenceDate : null;				
		return Backend.execute(new BilanzLoader(filter.date, referenceDate));
	}

	@Override 
	protected Page getDetailPage(AccountReportItem object) {
		// One detail page is created lazily and reused, and each selection only swaps its account
		// through setObjects.
		if (detailPage == null) {
			detailPage = new AccountTrxTablePage();
		}
		detailPage.setObjects(List.of(object.account));
		return detailPage;
	}
	
	public static class BusinessYearMandatoryAction extends Action implements Routing.Routable {

		private final Page page;
		
		public BusinessYearMandatoryAction(Page page) {
			super(page.getTitle());
			this.page = page;
		}
		
		@Override
		public void run() {
			// With no business year defined, the user is told so and BusinessYearCreator runs
			// first; the target page opens from its callback, after creation.
			boolean hasBusinessYear = Codes.get(BusinessYear.class).size() > 0;
			if (!hasBusinessYear) {
				Frontend.showMessage(Resources.getString("BusinessYearMandatoryAction.noBusinessYear"));
				new BusinessYearCreator().run(result -> Frontend.show(page));
			} else {
				Frontend.show(page);
			}
		}
		
		@Override
		public String getRoute() {
			return Routing.getRouteSafe(page);
		}
		
	}

	public static enum AccountReportPeriod {
		week, month, year;
		
		/**
		 * Counts back one period from endDate; LocalDate clamps the day, so 31 March minus one
		 * month gives the last day of February.
		 */
		public LocalDate startDate(LocalDate endDate) {
			return switch (this) {
			case week:
				yield endDate.minusWeeks(1);
			case month:
				yield endDate.minusMonths(1);
			case year:
				yield endDate.minusYears(1);
			};
		}
	}
	
	
	public static class AccountReportFilter {

		public static final AccountReportFilter $ = Keys.of(AccountReportFilter.class);

		public boolean isProfitLoss;
		
		@Visible("referenceDateVisible")
		public LocalDate referenceDate;
		
		public boolean referenceDateVisible() {
			return isProfitLoss || changeType != null;
		}
		
	    @NotEmpty
		public AccountReportPeriod period = AccountReportPeriod.year;
	    
	    public static enum AccountReportChangeType {
	    	absolute, relative, absoluteAndRelative
	    }; 
	    
	    public static enum SaldoDisplay {
	    	SOLL_HABEN, PLUS_MINUS
	    }
		
		@NotEmpty
		public LocalDate date = LocalDate.now();
		
		public AccountReportChangeType changeType;
		
		public SaldoDisplay saldoDisplay = SaldoDisplay.SOLL_HABEN;
		
		
		protected Object[] getColumns() {
			List<Object> columnList = new ArrayList<>();
			columnList.add(AccountReportItem.$.account.getNumberString());
			columnList.add(AccountReportItem.$.account.name);
			columnList.add(AccountReportItem.$.account.currency);
			
			// Comparison columns need both a change type and a valid reference date. Resulting
			// order: number, name, currency, reference saldo, absolute and/or relative change,
			// current saldo.
			if (changeType != null && referenceDate != null && !InvalidValues.isInvalid(referenceDate)) {
				addSaldoColumn(columnList, AccountReportItem.$.reference);
				if (changeType == AccountReportChangeType.absolute || changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getAbsoluteChange());
				}
				if (changeType == AccountReportChangeType.relative || changeType == AccountReportChangeType.absoluteAndRelative) {
					columnList.add(AccountReportItem.$.getRelativeChange());
				}
				
			}
			addSaldoColumn(columnList, AccountReportItem.$.account);
			return columnList.toArray();
		}
		
		private void addSaldoColumn(List<Object> columnList, Account account) {
			// SOLL_HABEN splits each saldo into two columns; any other value, including null,
			// yields the single signed saldo column.
			if (saldoDisplay == SaldoDisplay.SOLL_HABEN) {
				columnList.add(account.getSoll());
				columnList.add(account.getHaben());
			} else {
				columnList.add(account.saldo);
			}
		}

		public static FormElement<SaldoDisplay> createSaldoDisplayFormElement() {
			return Form.noNull(AccountReportFilter.$.saldoDisplay);
		}
		
	}
	
	public static class AccountReportItem implements Rendering {
		
		public static final AccountReportItem $ = Keys.of(AccountReportItem.class);
		
		/**
		 * Both fields are key paths for columns: account carries the values at the report date,
		 * and reference the values compared against.
		 */
		public final Account account = new Account();
		public final Account reference = new Account();
		

		@NotEmpty
		@Comment("true -> Das ist die Zusatzzeile, die bei Konten in Fremdwährung mit dem Betrag in Kontowährung angezeigt wird")
		public Boolean ccy = false;

		@Decimal(2)
		public BigDecimal getAbsoluteChange() {
			// Called on the $ key object, this returns a method key so a column can refer to the
			// computed property; on real items it computes the value.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "absoluteChange");
			} else {
				// Example: saldo 150 with reference saldo 100 gives 50; a missing saldo on either
				// side gives null.
				return (account.saldo != null && reference.saldo != null) ? account.saldo.subtract(reference.saldo) : null;
			}
		}
		
		@Decimal(1)
		public BigDecimal getRelativeChange() {
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "relativeChange");
			} else {
				BigDecimal referenceSaldo = reference.saldo;
				// A zero or missing reference saldo returns null rather than dividing by zero.
				if (referenceSaldo == null || referenceSaldo.signum() == 0) {
					return null;
				} else {
					// Example: change 50 against reference 200 gives 50 × 100 / 200 = 25.000000 at
					// scale 6 with HALF_UP, shown as 25.0 through @Decimal(1).
					return Calculation.multiply(getAbsoluteChange(), Calculation.HUNDRED).divide(referenceSaldo, 6, RoundingMode.HALF_UP);
				}
			}
		}

		@Override
		public CharSequence render() {
			return "";
		}
		
		@Override
		public Collection<FontStyle> getFontStyles() {
			// Boolean.TRUE.equals makes a null isGroup count as not a group, so only group
			// accounts are bold.
			return Boolean.TRUE.equals(account.isGroup) ? BOLD : null;
		}
		
		@Override
		public ColorName getColor() {
			// Gray marks the foreign-currency extra rows, following the ccy flag.
			return ccy ? ColorName.GRAY : null;
		}
	
	}

}

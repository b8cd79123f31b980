package lish.frontend.swing;

import java.awt.Color;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lish.model.finance.Account;
import lish.model.finance.AccountTrx;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.page.Page;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.FieldOperator;

/**
 * Dash of the desktop's start page: the money that came into and went out of the cash and bank
 * accounts in each of the last twelve months.
 */
public class SwingLiquidityInOutPage implements Page {

	private static final int MONTHS = 12;

	@Override
	public String getTitle() {
		return "Ein- und Ausgänge";
	}

	@Override
	public Frontend.IContent getContent() {
		List<YearMonth> months = MonthChart.lastMonths(MONTHS);
		List<Account> liquide = Account.get().liquide();
		// Ids, as each booking is tested on both of its accounts below.
		Set<Integer> liquidIds = liquide.stream().map(a -> a.id).collect(Collectors.toSet());

		// A booking between two liquid accounts is found for both, the map keeps it once.
		Map<Long, AccountTrx> trxs = new HashMap<>();
		for (Account account : liquide) {
			// From the first day of the first month on, with no upper limit; opening bookings are
			// left out.
			Backend.find(AccountTrx.class, By.field(AccountTrx.$.date, FieldOperator.greaterOrEqual, months.get(0).atDay(1))
					.and(By.field(AccountTrx.$.sollAccount, account).or(By.field(AccountTrx.$.habenAccount, account)))
					.and(By.field(AccountTrx.$.type, FieldOperator.notEqual, AccountTrx.AccountTrxType.opening)))
					.forEach(trx -> trxs.put(trx.id, trx));
		}

		double[] in = new double[MONTHS];
		double[] out = new double[MONTHS];
		for (AccountTrx trx : trxs.values()) {
			// -1 for a date outside the twelve months.
			int month = months.indexOf(YearMonth.from(trx.date));
			boolean sollLiquid = liquidIds.contains(trx.sollAccount.id);
			boolean habenLiquid = liquidIds.contains(trx.habenAccount.id);
			// A transfer between cash and bank brings no money in and takes none out. Dates after
			// the current month are not shown. Stornos have a negative amount and cancel their booking.
			if (month < 0 || sollLiquid == habenLiquid) {
				continue;
			}
			// Booked to the Soll of a liquid account counts as coming in, to its Haben as going
			// out.
			if (sollLiquid) {
				in[month] += trx.amount.doubleValue();
			} else {
				out[month] += trx.amount.doubleValue();
			}
		}
		return new MonthChart(months, List.of(new MonthChart.Series("Eingänge", new Color(0x43A047), in), new MonthChart.Series("Ausgänge", new Color(0xE53935), out)), true);
	}
}

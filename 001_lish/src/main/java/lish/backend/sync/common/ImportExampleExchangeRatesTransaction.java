/*
 * Inserts example exchange rates for EUR, USD, GBP and CHF, each converted to the tenant's base
 * currency, skipping the base itself and any currency that already has a rate. Without settings
 * the base is CHF; a base currency outside the table inserts nothing.
 */
package lish.backend.sync.common;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import lish.model.admin.Settings;
import lish.model.common.ExchangeRate;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Legt Beispiel-Wechselkurse für einen neuen Mandanten an, bis echte Kurse erfasst oder importiert
 * werden. Vorhandene Kurse bleiben.
 */
public class ImportExampleExchangeRatesTransaction implements Transaction<Void> {
	private static final long serialVersionUID = 1L;

	// value of one unit in CHF
	private static final Map<String, BigDecimal> EXAMPLE_RATES_CHF = Map.of(
			"CHF", BigDecimal.ONE,
			"EUR", new BigDecimal("0.94"),
			"USD", new BigDecimal("0.88"),
			"GBP", new BigDecimal("1.12"));

	@Override
	public Void execute() {
		Settings settings = Settings.get();
		String baseCurrency = settings != null ? settings.currency : "CHF";
		BigDecimal baseRate = EXAMPLE_RATES_CHF.get(baseCurrency);
		if (baseRate == null) {
			return null;
		}
		for (Map.Entry<String, BigDecimal> entry : EXAMPLE_RATES_CHF.entrySet()) {
			String currency = entry.getKey();
			// Counting per currency makes a second run insert nothing for currencies already
			// present.
			if (currency.equals(baseCurrency) || count(ExchangeRate.class, By.field(ExchangeRate.$.currency, currency)) > 0) {
				continue;
			}
			ExchangeRate exchangeRate = new ExchangeRate();
			exchangeRate.currency = currency;
			// Converts the CHF value to the base: with base EUR, USD gets 0.88 / 0.94 = 0.936170
			// at six decimals, rounded half up.
			exchangeRate.rate = entry.getValue().divide(baseRate, 6, RoundingMode.HALF_UP);
			insert(exchangeRate);
		}
		return null;
	}
}

package lish.model.common;

import java.math.BigDecimal;

import lish.model.admin.Settings;

import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * Value of one unit of a foreign currency in the base currency of the tenant.
 */
public class ExchangeRate implements Code {
	public static final ExchangeRate $ = Keys.of(ExchangeRate.class);

	public Integer id;

	@Size(3)
	@NotEmpty
	public String currency;

	@Size(12)
	@Decimal(6)
	@NotEmpty
	public BigDecimal rate;

	/**
	 * The base currency has the rate 1; a currency without a rate gives null.
	 */
	public static BigDecimal get(String currency) {
		// Checked first, so the base currency needs no ExchangeRate row. With a rate of 0.95, 100
		// units of the foreign currency are 95.00 in the base currency.
		if (StringUtils.equals(currency, Settings.get().currency)) {
			return BigDecimal.ONE;
		}
		// If a currency appears twice, the first cached row wins.
		return Codes.get(ExchangeRate.class).stream().filter(r -> StringUtils.equals(currency, r.currency)).map(r -> r.rate).findFirst().orElse(null);
	}
}

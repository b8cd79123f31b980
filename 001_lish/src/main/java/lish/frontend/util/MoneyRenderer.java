package lish.frontend.util;

import java.math.BigDecimal;

import org.minimalj.model.Column;

/**
 * Table column for an amount of money, formatted like MoneyFormElement and aligned right.
 */
public class MoneyRenderer<ROW> extends Column<ROW, BigDecimal> {

	public MoneyRenderer(BigDecimal key) {
		super(key);
	}

	@Override
	public CharSequence render(ROW rowObject, BigDecimal value) {
		// Null values render as null, as in MoneyFormElement.format.
		return MoneyFormElement.format(value);
	}

	@Override
	public ColumnAlignment getAlignment() {
		// Aligned to the end, like the right-aligned read-only money texts of the forms.
		return ColumnAlignment.end;
	}

}

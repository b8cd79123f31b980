package lish.frontend.util;

import lish.model.stock.Stock;

import org.minimalj.frontend.form.element.ComboBoxFormElement;

/**
 * Chooses one of the active stocks. After a change has reached the form the given runnable
 * runs, so it sees the new stock in the edited object.
 */
public class StockFormElement extends ComboBoxFormElement<Stock.StockRef> {

	private final Runnable stockChanged;

	public StockFormElement(Stock.StockRef key, Runnable stockChanged) {
		// Only stocks of type stock are offered, no places. The list is read once, when the
		// element is built.
		super(key, Stock.StockRef.getActives(Stock.StockType.stock));
		this.stockChanged = stockChanged;
	}

	@Override
	protected void fireChange() {
		// The superclass passes the change to the form first; only after that does the runnable
		// see the new value.
		super.fireChange();
		stockChanged.run();
	}

}

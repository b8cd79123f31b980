package lish.model.stock;

/**
 * Kind of a stock booking. It decides which sides of a StockTrx are filled: a booking with only
 * a to side adds to the stock, one with only a from side takes from it, one with both moves.
 */
public enum StockTrxType {
	intake(false, true),
	production(false, true),
	purchase(false, true),
	// a return books a negative quantity
	sale(true, false),
	delivery(true, false),
	consumation(true, false),
	relocation(true, true),
	picking(true, true),
	// unpacks a package into its parts: articles and quantities differ
	repacking(true, true);

	private final boolean hasFrom;
	private final boolean hasTo;

	private StockTrxType(boolean hasFrom, boolean hasTo) {
		this.hasFrom = hasFrom;
		this.hasTo = hasTo;
	}

	public boolean hasFrom() {
		return hasFrom;
	}

	public boolean hasTo() {
		return hasTo;
	}

	public boolean sameArticle() {
		// Every type but repacking keeps one article on its sides.
		return this != repacking;
	}

	public boolean sameQty() {
		// A one-sided booking has no second quantity to match. So only moves other than repacking
		// require equal quantities.
		return hasFrom && hasTo && this != repacking;
	}
}

package lish.model.finance;

/**
 * Mahnstufe einer Mahnung und ihrer Positionen.
 */
public enum DunningLevel {
	/**
	 * Declared in rising order, so ordinal and compareTo follow the level.
	 */
	first, second, third;
}

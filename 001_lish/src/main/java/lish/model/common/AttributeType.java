package lish.model.common;

/**
 * Article attributes a tenant works with (Settings.attributeTypes).
 */
public enum AttributeType {
	/**
	 * Referenced from Settings.attributeTypes, so a renamed constant must be changed there too.
	 */
	dimensions, weight, volume, size, color;
}

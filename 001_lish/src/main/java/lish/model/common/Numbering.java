package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Number range of one kind of object: prefix and next number. Each NumberType has exactly one row.
 */
public class Numbering {
	public static final Numbering $ = Keys.of(Numbering.class);

	/**
	 * The name of each type is the class name of its objects with a lower first letter.
	 */
	public enum NumberType {
		article, delivery, invoice, offer, person, purchase, sale, intake, reminder, relocation, bill, employee;

		public static NumberType valueOf(Class<?> clazz) {
			// Needs a constant for each class name: Invoice maps to invoice, and an unknown class
			// throws IllegalArgumentException.
			return valueOf(StringUtils.lowerFirstChar(clazz.getSimpleName()));
		}
	}

	public Integer id;

	@NotEmpty
	public NumberType type;

	/**
	 * Four characters: up to three letters plus the hyphen, e.g. "RG-".
	 */
	@Size(4)
	@Comment("Leer oder ein bis drei Grossbuchstaben mit Bindestrich, z.B. \"RG-\"")
	public String prefix;

	/**
	 * A new range starts at 1.
	 */
	@NotEmpty
	@Comment("Die als nächste vergebene Nummer")
	public Integer nextNumber = 1;

	@NotEmpty
	@Comment("Erlaubt eigene Nummern anstelle der vorgeschlagenen")
	public Boolean customNumbers = false;
}

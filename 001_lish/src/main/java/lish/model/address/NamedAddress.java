package lish.model.address;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

/**
 * A further address of a person, e.g. a delivery address, with a name to tell it apart.
 */
public class NamedAddress {
	public static final NamedAddress $ = Keys.of(NamedAddress.class);

	@Size(255)
	public String name;

	/**
	 * Final and created with the object, so the address is never null.
	 */
	public final Address address = new Address();
}

package lish.model.address;

import java.util.ArrayList;
import java.util.List;

import lish.model.admin.Settings;
import lish.model.common.Salutation;
import lish.model.common.Title;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

/**
 * Postal address. Documents keep their address as one string (toLine / of), so a later change of
 * the person does not change documents already written.
 */
public class Address implements Rendering {
	public static final Address $ = Keys.of(Address.class);

	// Separates the fields in the stored string; the form fields hold no tabs.
	private static final String SEPARATOR = "\t";

	/**
	 * One name per line, e.g. the salutation and then first and last name.
	 */
	@Size(255)
	public String names;

	@Size(255)
	public String street;

	@Size(16)
	public String zip;

	@Size(255)
	public String city;

	@Size(2)
	public String country;

	public static Address of(String line) {
		Address address = new Address();
		address.fromLine(line);
		return address;
	}

	public String toLine() {
		// Always five fields, empty ones included, so fromLine finds each field at its position. A
		// null field is written empty and read back as null.
		return String.join(SEPARATOR, emptyIfNull(names), emptyIfNull(street), emptyIfNull(zip), emptyIfNull(city), emptyIfNull(country));
	}

	/**
	 * A string without separators (e.g. typed in free) is taken as names.
	 */
	public void fromLine(String line) {
		// The limit -1 keeps trailing empty fields. Missing fields become null, so a null or empty
		// line gives an address with all fields null.
		String[] parts = StringUtils.isEmpty(line) ? new String[0] : line.split(SEPARATOR, -1);
		names = part(parts, 0);
		street = part(parts, 1);
		zip = part(parts, 2);
		city = part(parts, 3);
		country = part(parts, 4);
	}

	private static String part(String[] parts, int index) {
		return index < parts.length && !StringUtils.isEmpty(parts[index]) ? parts[index] : null;
	}

	private static String emptyIfNull(String s) {
		return s != null ? s : "";
	}

	public void setNames(Salutation salutation, Title title, String firstName, String lastName) {
		List<String> lines = new ArrayList<>();
		if (salutation != null) {
			lines.add(salutation.name);
		}
		// join skips blank parts and trims the others, so a missing title or first name leaves no
		// double space.
		String name = join(" ", title != null ? title.name : null, firstName, lastName);
		if (!name.isEmpty()) {
			lines.add(name);
		}
		// The salutation gets a line of its own, with title, first and last name on the next; null
		// when all of them are missing.
		names = lines.isEmpty() ? null : String.join("\n", lines);
	}

	/**
	 * Names, street, zip and city are empty; the country alone does not count.
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(names) && StringUtils.isEmpty(street) && StringUtils.isEmpty(zip) && StringUtils.isEmpty(city);
	}

	/**
	 * E.g. "8000 Zürich". A country other than the tenant's is put in front: "DE-10115 Berlin".
	 */
	public String getZipCity() {
		// On the key object $ this returns the key of the derived property zipCity, which depends
		// on zip, city and country.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "zipCity", $.zip, $.city, $.country);
		}
		return getZipCity(Settings.get());
	}

	private String getZipCity(Settings settings) {
		String zipCity = join(" ", zip, city);
		// No prefix without zip and city, without a country, or when the country is the tenant's.
		if (!zipCity.isEmpty() && !StringUtils.isEmpty(country) && !StringUtils.equals(country, settings.country)) {
			zipCity = country + "-" + zipCity;
		}
		return zipCity;
	}

	/**
	 * One line per name, then street and zip with city.
	 */
	@Override
	public CharSequence render() {
		// Blank parts are left out, so an address with only names gives just the name lines.
		return join("\n", names, street, getZipCity());
	}

	/**
	 * E.g. "Firma, Strasse 10, 8000 Zürich".
	 */
	public String renderAsLine() {
		return renderAsLine(Settings.get());
	}

	/**
	 * For use before the tenant's settings can be read from the cache (at its creation).
	 */
	public String renderAsLine(Settings settings) {
		// The name lines are joined with commas so that a name over several lines fits into one
		// line.
		return join(", ", names != null ? names.replace("\n", ", ") : null, street, getZipCity(settings));
	}

	private static String join(String delimiter, String... parts) {
		List<String> elements = new ArrayList<>();
		for (String part : parts) {
			if (!StringUtils.isBlank(part)) {
				elements.add(part.trim());
			}
		}
		return String.join(delimiter, elements);
	}
}

package lish.backend.sync;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import lish.backend.common.NextNumberTransaction;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Persons from a CSV file (comma or semicolon separated, UTF-8). The header names the fields of
 * the person (e.g. number, firstName, name, email, phone, isCompany, isCustomer, isSupplier) and
 * of its address (street, zip, city, country).
 */
public class PersonImport extends FileImport {

	public PersonImport() {
		super("Personen (CSV)");
	}

	@Override
	public int relevance(String fileName, String firstLine) {
		if (!hasExtension(fileName, ".csv")) {
			return 0;
		}
		// A header with a "name" column makes this the likely import (10). Any other CSV is still
		// offered, with 1.
		return firstLine != null && split(firstLine, separator(firstLine)).stream().anyMatch(column -> column.equalsIgnoreCase("name")) ? 10 : 1;
	}

	@Override
	public void imprt(Frontend.NamedFile file) throws IOException {
		List<Person> persons = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8))) {
			String header = reader.readLine();
			// The header decides the separator once: any semicolon in it means semicolons for
			// every line.
			char separator = separator(header);
			// Unknown columns map to null and are skipped. They keep their position, so later
			// columns still line up.
			List<Property> properties = split(header, separator).stream().map(PersonImport::property).toList();
			String line;
			while ((line = reader.readLine()) != null) {
				if (StringUtils.isBlank(line)) {
					continue;
				}
				List<String> values = split(line, separator);
				Person person = newPerson();
				// Values beyond the header are ignored. A short line leaves the remaining fields
				// unset.
				for (int i = 0; i < Math.min(values.size(), properties.size()); i++) {
					Property property = properties.get(i);
					if (property != null) {
						// Address columns go to the person's own address object.
						setValue(property.getDeclaringClass() == Address.class ? person.address : person, property, values.get(i));
					}
				}
				persons.add(person);
			}
		}
		// The whole file is parsed before the single transaction runs, so a parse error stores no
		// person.
		int count = Backend.execute(new InsertPersonsTransaction(persons));
		Frontend.showMessage(count + " Personen importiert");
	}

	static Person newPerson() {
		Person person = new Person();
		// The default country comes from the settings. A country column overrides it, and an empty
		// cell keeps it.
		person.address.country = Settings.get().country;
		return person;
	}

	// a column is a field of the person or of its address
	private static Property property(String column) {
		// Person fields win over address fields of the same name. A column such as "address.zip"
		// reaches the address only.
		for (Property property : Properties.getProperties(Person.class).values()) {
			if (property.getName().equalsIgnoreCase(column)) {
				return property;
			}
		}
		for (Property property : Properties.getProperties(Address.class).values()) {
			if (property.getName().equalsIgnoreCase(column) || ("address." + property.getName()).equalsIgnoreCase(column)) {
				return property;
			}
		}
		return null;
	}

	private static char separator(String header) {
		// Comma unless the header holds a semicolon. A null header gives comma.
		return header != null && header.indexOf(';') >= 0 ? ';' : ',';
	}

	/**
	 * Splits a CSV line. Values in double quotes may hold the separator, a quote in them is
	 * doubled.
	 */
	static List<String> split(String line, char separator) {
		List<String> values = new ArrayList<>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				// Inside quotes, a doubled quote is one literal quote: "a""b" gives a"b.
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
					value.append('"');
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (c == separator && !quoted) {
				// Values are stripped, so spaces around a separator don't count, even inside
				// quotes.
				values.add(value.toString().strip());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		// The last value is always added. An empty line gives one empty value, and a trailing
		// separator gives an empty last value.
		values.add(value.toString().strip());
		// a BOM of a file written by Excel would stick to the first column name
		values.set(0, values.get(0).replace("\uFEFF", ""));
		return values;
	}

	/**
	 * Stores new persons. Persons without number get the next number, the address names are made
	 * from the person's names if the file doesn't give them.
	 */
	static class InsertPersonsTransaction implements Transaction<Integer> {
		private static final long serialVersionUID = 1L;

		private final List<Person> persons;

		InsertPersonsTransaction(List<Person> persons) {
			this.persons = persons;
		}

		@Override
		public Integer execute() {
			int count = 0;
			for (Person person : persons) {
				// Rows without a name are skipped and not counted.
				if (StringUtils.isBlank(person.name)) {
					continue;
				}
				if (StringUtils.isEmpty(person.number)) {
					// This is called directly rather than through Backend, so the numbering runs
					// within this transaction.
					person.number = new NextNumberTransaction(Numbering.NumberType.person).execute();
				}
				if (StringUtils.isEmpty(person.address.names)) {
					// For a company the first name is left out of the address names.
					person.address.setNames(person.salutation, person.title, Boolean.TRUE.equals(person.isCompany) ? null : person.firstName, person.name);
				}
				insert(person);
				count++;
			}
			return count;
		}
	}
}

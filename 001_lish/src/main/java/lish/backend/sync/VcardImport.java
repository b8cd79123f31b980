/*
 * Reads a vCard file into persons and stores them with the same transaction as the CSV import.
 * imprt first unfolds continuation lines, then walks the lines in order: BEGIN starts a fresh
 * person and resets the card's organisation, formatted name and email list, the properties in
 * between fill that person, and END completes it and collects it. Lines outside a card or without
 * a colon are skipped. InsertPersonsTransaction drops persons still without name, and the count it
 * returns is shown as the message.
 */
package lish.backend.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lish.backend.sync.PersonImport.InsertPersonsTransaction;
import lish.model.person.Person;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.util.StringUtils;

/**
 * Persons from a vCard file (version 3 or 4, UTF-8), one person for each card. A card without
 * family name is taken as company by its organisation.
 */
public class VcardImport extends FileImport {

	public VcardImport() {
		super("Personen (vCard)");
	}

	@Override
	public int relevance(String fileName, String firstLine) {
		return hasExtension(fileName, ".vcf", ".vcard") ? 10 : 0;
	}

	@Override
	public void imprt(Frontend.NamedFile file) throws IOException {
		String content = new String(file.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// folded lines go on with a space or a tab
		String[] lines = content.replaceAll("\r?\n[ \t]", "").split("\r?\n");

		List<Person> persons = new ArrayList<>();
		// Null outside a card, so any property before the first BEGIN or after an END is ignored
		// until the next BEGIN.
		Person person = null;
		String organisation = null, formattedName = null;
		List<String> emails = new ArrayList<>();
		for (String line : lines) {
			int colon = line.indexOf(':');
			if (colon < 0) {
				continue;
			}
			// Only the first colon splits, so a colon inside the value, as in a URI, stays in the
			// value.
			String[] nameAndParameters = line.substring(0, colon).split(";");
			// a group prefix like "item1.EMAIL" is not part of the name
			String name = nameAndParameters[0].substring(nameAndParameters[0].indexOf('.') + 1).toUpperCase(Locale.ROOT);
			String value = line.substring(colon + 1);
			// Components are computed for every line, but only N, FN, ORG, ADR and NOTE use them;
			// EMAIL and TEL take the raw value.
			List<String> parts = components(value);
			if (name.equals("BEGIN")) {
				person = PersonImport.newPerson();
				organisation = formattedName = null;
				emails.clear();
			} else if (person == null) {
				continue;
			} else if (name.equals("END")) {
				// A name from N wins. Otherwise an organisation makes the person a company, and
				// failing that FN becomes the plain name; isCompany is set only in this branch.
				if (StringUtils.isEmpty(person.name)) {
					person.isCompany = organisation != null;
					person.name = organisation != null ? organisation : formattedName;
				}
				person.email = emails.isEmpty() ? null : String.join(", ", emails);
				persons.add(person);
				person = null;
			} else if (name.equals("N")) {
				person.name = part(parts, 0);
				person.firstName = part(parts, 1);
			} else if (name.equals("FN")) {
				formattedName = part(parts, 0);
			} else if (name.equals("ORG")) {
				organisation = part(parts, 0);
			} else if (name.equals("EMAIL")) {
				emails.add(value.strip());
			} else if (name.equals("TEL") && person.phone == null) {
				person.phone = value.strip().replaceFirst("^tel:", "");
			} else if (name.equals("ADR")) {
				// ADR components are post box, extended address, street, locality, region, postal
				// code and country; only 2, 3, 5 and 6 are used, and missing ones overwrite with
				// null.
				person.address.street = part(parts, 2);
				person.address.city = part(parts, 3);
				person.address.zip = part(parts, 5);
				String country = part(parts, 6);
				// only a country code fits, a country name leaves the default
				if (country != null && country.length() == 2) {
					person.address.country = country.toUpperCase(Locale.ROOT);
				}
			} else if (name.equals("NOTE")) {
				person.note = part(parts, 0);
			}
		}
		int count = Backend.execute(new InsertPersonsTransaction(persons));
		Frontend.showMessage(count + " Personen importiert");
	}

	/**
	 * Splits a structured value at the unescaped semicolons and resolves the escapes.
	 */
	private static List<String> components(String value) {
		List<String> parts = new ArrayList<>();
		StringBuilder part = new StringBuilder();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// A backslash takes the next character literally, so "\;" stays inside the component
			// and "\n" becomes a line break; a lone backslash at the end is kept as is.
			if (c == '\\' && i + 1 < value.length()) {
				char next = value.charAt(++i);
				part.append(next == 'n' || next == 'N' ? '\n' : next);
			} else if (c == ';') {
				parts.add(part.toString());
				part.setLength(0);
			} else {
				part.append(c);
			}
		}
		// The last component is added after the loop, so "a;b;" gives three parts, the last one
		// empty.
		parts.add(part.toString());
		return parts;
	}

	private static String part(List<String> parts, int index) {
		// A missing or blank component becomes null, so a short N or ADR leaves the later fields
		// null.
		return index < parts.size() && !StringUtils.isBlank(parts.get(index)) ? parts.get(index).strip() : null;
	}
}

package lish.model.person;

import java.time.LocalDate;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * A contact with a person (call, mail, visit ...) with its note; listed among the person's
 * documents.
 */
public class Contact extends DboBase {
	public static final Contact $ = Keys.of(Contact.class);

	public Integer id;

	@NotEmpty
	public PersonView person;

	@NotEmpty
	public LocalDate date;

	@NotEmpty
	public ContactType type = ContactType.other;

	@Size(1023)
	@Searched
	public String text;

	public enum ContactType {
		phone, email, visit, letter, other;
	}
}

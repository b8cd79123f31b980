package lish.model.person;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

/**
 * Relates a person to another person, the kind given by the type.
 */
public class PersonRelation {
	public static final PersonRelation $ = Keys.of(PersonRelation.class);

	public Integer id;

	/**
	 * Both ends are person views and must be set.
	 */
	@NotEmpty
	public PersonView person;

	@NotEmpty
	public PersonRelationType type;

	@NotEmpty
	public PersonView relatedPerson;
}

package lish.model.person;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Kind of relation between two persons, e.g. "Mitarbeiter von"; maintained as a code.
 */
public class PersonRelationType extends Code {
	public static final PersonRelationType $ = Keys.of(PersonRelationType.class);

	/**
	 * The id that PersonRelation.type references.
	 */
	public Integer id;
}

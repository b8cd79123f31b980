package lish.model.common;

import java.util.HashSet;
import java.util.Set;

import org.minimalj.model.Keys;

/**
 * Salutation in addresses, e.g. "Herr" or "Herr und Frau".
 */
public class Salutation extends Code {
	public static final Salutation $ = Keys.of(Salutation.class);

	/**
	 * A salutation may fit several types, hence the set below.
	 */
	public enum SalutationType {
		male, female, familiy;
	}

	public Integer id;

	/**
	 * The kinds of persons the salutation fits; "Herr und Frau" fits male and female.
	 */
	public final Set<SalutationType> salutationTypes = new HashSet<>();
}

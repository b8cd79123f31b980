package lish.model.common;

import org.minimalj.model.Keys;

/**
 * Title of a person, e.g. "Dr.".
 */
public class Title extends Code {
	public static final Title $ = Keys.of(Title.class);

	/**
	 * Generated id; name, active state and rendering are inherited from Code.
	 */
	public Integer id;
}

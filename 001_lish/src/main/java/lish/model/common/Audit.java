package lish.model.common;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Size;

/**
 * One row per changed row of another table. Written by the change triggers of the database, not
 * by the application (table "audt", columns table_ and rowid_).
 */
public class Audit {
	public static final Audit $ = Keys.of(Audit.class);

	public Long id;

	/**
	 * Name of the changed table, up to 63 characters; rowid is the id of that row.
	 */
	@Size(63)
	public String table;

	public Long rowid;
}

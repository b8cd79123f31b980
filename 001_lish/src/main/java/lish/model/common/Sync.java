package lish.model.common;

import java.time.LocalDateTime;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Links a row of this database to its counterpart in an outside system it is synchronised with.
 */
public class Sync {
	public static final Sync $ = Keys.of(Sync.class);

	public Integer id;

	@Size(64)
	@NotEmpty
	public String system;

	@Size(63)
	@NotEmpty
	public String entity;

	/**
	 * Together with entity, names the local row; externalId is the key in the other system.
	 */
	@NotEmpty
	public Long entityId;

	@Size(255)
	@NotEmpty
	public String externalId;

	public LocalDateTime synced;
}

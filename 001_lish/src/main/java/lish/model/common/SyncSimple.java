package lish.model.common;

import java.time.LocalDateTime;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Time of the last synchronisation with an outside system that needs no link per row.
 */
public class SyncSimple {
	public static final SyncSimple $ = Keys.of(SyncSimple.class);

	public Integer id;

	@Size(64)
	@NotEmpty
	public String system;

	/**
	 * One timestamp per system, without a per-row link as in Sync.
	 */
	public LocalDateTime synced;
}

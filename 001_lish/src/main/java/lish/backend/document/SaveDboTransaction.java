/*
 * Saves one DboBase object: it is inserted when it has no id; otherwise the stored row is checked
 * for changes made since loading, then updated. Subclasses hook in through preProcess, check,
 * postProcess, load and checkQuery, while the final execute fixes their order.
 */
package lish.backend.document;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.IdUtils;
import org.minimalj.util.resources.Resources;

public class SaveDboTransaction<DBO extends DboBase> implements Transaction<DBO> {
	private static final long serialVersionUID = 1L;
	
	protected final DBO dbo;
	protected final DBO dbo$;
	
	private boolean reload = true;
	
	public SaveDboTransaction(DBO dbo) {
		this.dbo = Objects.requireNonNull(dbo);
		// The key object must be of exactly the object's class, which the next line enforces.
		this.dbo$ = Keys.of((Class<DBO>) dbo.getClass());
		
		if (dbo.getClass() != dbo$.getClass()) throw new IllegalArgumentException();
	}

	public void setReload(boolean reload) {
		this.reload = reload;
	}
	
	public SaveDboTransaction<DBO> reload(boolean reload) {
		setReload(reload);
		return this;
	}
	
	@Override
	public final DBO execute() {
		preProcess(dbo);
		
		Object id = IdUtils.getId(dbo);
		// Only existing objects are checked, and the check runs before the update.
		if (id != null) check(id);
		
		boolean isNew = id == null;
		if (isNew) {
			id = insert(dbo);
			IdUtils.setId(dbo, id);
		} else {
			update(dbo);
		}
		// With reload, the freshly read stored state is returned instead of the passed object.
		DBO result = reload ? load(id) : dbo;
		try {
			// Schlägt das post Processing fehl, wird die id eines neuen Objekts wieder entfernt
			return postProcess(result, id);
		} catch (Exception x) {
			if (isNew) IdUtils.setId(dbo, null);
			throw x;
		}
	}

	protected void preProcess(DBO dbo) {
		// optional override
	}
	
	protected DBO postProcess(DBO dbo, Object id) {
		return dbo; 
	}

	protected DBO load(Object id) {
		return read((Class<DBO>) dbo$.getClass(), id);
	}
	
	protected String checkQuery() {
		// Must select lastUpdate and lastChangeUser, which checkLastUpdate reads.
		return "SELECT id, " + $(dbo$.lastUpdate) + ", " + $(dbo$.lastChangeUser) + " FROM " + $(dbo$.getClass()) + " WHERE id = ?";
	}
	
	private final void check(Object id) {
		// A limit of 2 lets a duplicate id be told apart from a single row; zero or two rows throw
		// with the count.
		List<? extends DBO> list = sqlRepository().find((Class<DBO>) dbo$.getClass(), checkQuery(), 2, id);
		if (list.size() == 1) {
			DBO stored = list.get(0);
			checkLastUpdate(stored, dbo.lastUpdate);
			check(stored);
		} else {
			throw new IllegalStateException(dbo$.getClass().getSimpleName() + " / " + id + " / " + list.size());
		}
	}

	private final void checkLastUpdate(DBO stored, LocalDateTime expectedLastUpdate) {
		// Fails when the stored lastUpdate is later than the one the object was loaded with,
		// naming the last changer when known.
		if (expectedLastUpdate.compareTo(stored.lastUpdate) < 0) {
			String login = stored.lastChangeUser != null ? " von " + stored.lastChangeUser.login : "";
			String idString = IdUtils.getIdString(stored);
			throw new RuntimeException(Resources.getString(stored.getClass().getSimpleName()) + " mit id " + idString + " in Zwischenzeit verändert" + login);
		}
	}

	protected void check(DBO dbo) {
		// optional override
	}
}

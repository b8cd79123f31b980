package lish.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Logger;

import org.h2.api.Trigger;

/**
 * H2's counterpart of the PostgreSQL function logchange: writes table name and row id of each
 * changed row into the Audit table.
 */
public class H2ChangeTrigger implements Trigger {
	private static final Logger LOG = Logger.getLogger(H2ChangeTrigger.class.getName());

	private String tableName;
	private int idIndex = -1;

	@Override
	public void init(Connection connection, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException {
		this.tableName = tableName;
		// ID is looked up in upper case, as H2 stores unquoted names. If the table has no such
		// column, idIndex stays -1 and no row id is written.
		try (ResultSet columns = connection.getMetaData().getColumns(null, schemaName, tableName, "ID")) {
			if (columns.next()) {
				// ORDINAL_POSITION counts from 1, the row arrays from 0.
				idIndex = columns.getInt("ORDINAL_POSITION") - 1;
			}
		}
	}

	@Override
	public void fire(Connection connection, Object[] oldRow, Object[] newRow) throws SQLException {
		// As NEW.id in logchange: no row id on delete
		Object rowId = newRow != null && idIndex >= 0 ? newRow[idIndex] : null;
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO audt (table_, rowid_) VALUES (?, ?)")) {
			statement.setString(1, tableName);
			statement.setObject(2, rowId);
			statement.execute();
		} catch (SQLException x) {
			// As logchange, a failed audit row must not stop the change itself
			LOG.warning("[H2ChangeTrigger] " + x.getSQLState() + ": " + x.getMessage());
		}
	}
}

/*
 * Extends the framework's SQL repository to run on either H2 or PostgreSQL, and detects which one
 * from the DataSource class the first time it is asked. Before the schema is prepared, it migrates
 * old tables, columns, enum types and constraints, and changes each one only after a catalog query
 * finds the old object, so the steps can run on every start. After preparation, it installs change
 * triggers that write to the audt table and adds unique and regex constraints. It also holds the
 * naming rules for tables and columns, the H2 servers that the constructor starts and
 * closeAllConnections stops, and helpers for raw SQL and BigDecimal sums.
 */
package lish.repository;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.sql.DataSource;

import lish.LisheaneAuthentication;
import lish.backend.finance.InitializeAccountsTransaction;
import lish.frontend.document.Calculation;
import lish.model.admin.DocumentPrintFormat;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.article.AssortmentArticle;
import lish.model.common.Audit;
import lish.model.common.Numbering;
import lish.model.common.TextTemplate;
import lish.model.document.Document;
import lish.model.document.DocumentView;
import lish.model.document.Email;
import lish.model.finance.Account;
import lish.model.finance.AccountConfiguration;
import lish.model.finance.AccountTrx;
import lish.model.stock.StockTrx;

import org.h2.jdbcx.JdbcDataSource;
import org.h2.tools.Server;
import org.jetbrains.annotations.NotNull;
import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.Keys;
import org.minimalj.model.Model;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.DataSourceFactory;
import org.minimalj.repository.Repository;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Query;
import org.minimalj.repository.sql.AbstractTable;
import org.minimalj.repository.sql.SchemaPreparation;
import org.minimalj.repository.sql.SqlIdentifier;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.repository.sql.Table;
import org.minimalj.repository.sql.WhereClause;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;
import org.minimalj.util.UnclosingConnection;
import org.postgresql.ds.common.BaseDataSource;

public class LisheaneRepository extends SqlRepository {
	protected static final Logger LOG = Logger.getLogger(LisheaneRepository.class.getName());

	/**
	 * Static cache shared by all instances: once isMultiTenant has set it, the value holds for the
	 * rest of the JVM's life.
	 */
	private static Boolean multiTenant;

	/**
	 * These stay null until isH2 or isPostgres first inspects the data source, and then keep the
	 * answer.
	 */
	private Boolean isH2;
	private Boolean isPostgres;
	/**
	 * Both hold an H2 Server, cast back where stopped, and stay null unless startH2Server started
	 * them.
	 */
	private Object h2TcpServer, h2WebServer;

	/**
	 * Builds the data source from configuration and registers every entity class of the model as a
	 * table.
	 */
	public LisheaneRepository(Model model) {
		this(DataSourceFactory.create(), model.getEntityClasses());
	}

	public LisheaneRepository(DataSource dataSource, Class<?>... classes) {
		super(dataSource, classes);

		// Runs after the super constructor, because isH2 reads the dataSource field that the super
		// constructor sets.
		startH2Server();
	}

	public static boolean isMultiTenant() {
		// Inside a transaction the current repository is asked directly, and any repository that
		// is not a LisheaneRepository counts as single tenant. Outside one, the same method is
		// sent as a transaction through Backend.execute, so the nested call takes the first
		// branch. The intersection cast makes the lambda serializable for the backend.
		if (multiTenant == null) {
			if (Backend.getInstance().isInTransaction()) {
				multiTenant = Backend.getInstance().getRepository() instanceof LisheaneRepository lisheaneRepository && lisheaneRepository.multiTenant();
			} else {
				multiTenant = Backend.execute((Serializable & Transaction<Boolean>) () -> LisheaneRepository.isMultiTenant());
			}
		}
		return multiTenant;
	}

	/**
	 * Base answer is single tenant; isMultiTenant caches whatever an override returns.
	 */
	protected boolean multiTenant() {
		return false;
	}

	@FunctionalInterface
	public static interface SqlExceptionSupplier<T> {
		T run() throws SQLException;
	}

	@FunctionalInterface
	public static interface SqlExceptionRunnable {
		void run() throws SQLException;
	}

	/**
	 * Runs the supplier on the current connection and rethrows any SQLException wrapped in a
	 * RuntimeException. The tenant number is passed in for overriding implementations.
	 */
	public <T> T executeAsTenant(SqlExceptionSupplier<T> runnable, int tenant) {
		try {
			return runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	/**
	 * Same as the supplier variant, but for work that returns nothing.
	 */
	public void executeAsTenant(SqlExceptionRunnable runnable, int tenant) {
		try {
			runnable.run();
		} catch (SQLException x) {
			throw new RuntimeException(x);
		}
	}

	@Override
	protected UnclosingConnection allocateConnection(int transactionIsolationLevel) {
		UnclosingConnection connection = super.allocateConnection(transactionIsolationLevel);
		// Each H2 connection gets SET NON_KEYWORDS VALUE, so the plain column name "value" that
		// LisheaneIdentifier produces parses as an identifier and not as a keyword.
		if (isH2()) {
			try (Statement statement = connection.createStatement()) {
				statement.execute("SET NON_KEYWORDS VALUE");
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
		return connection;
	}

	@Override
	public void closeAllConnections() {
		super.closeAllConnections();
		// The servers are only set when startH2Server ran in dev mode or with h2Server=true, hence
		// the null checks.
		if (isH2() && h2TcpServer != null) {
			((Server) h2TcpServer).stop();
		}
		if (isH2() && h2WebServer != null) {
			((Server) h2WebServer).stop();
		}
	}

	// Für H2-Einsicht. Nur mit h2Server oder devMode ausführen
	private void startH2Server() {
		try {
			// Starts the H2 TCP server and the web console only in dev mode or when h2Server is
			// exactly "true". If the web server fails after the TCP server has started, only
			// h2TcpServer is set. The exception is printed and swallowed, so construction still
			// succeeds.
			if (isH2() && (Configuration.isDevModeActive() || "true".equals(Configuration.get("h2Server", "false")))) {
				Server server = Server.createTcpServer().start();
				LOG.fine("TCP H2 Server started on " + server.getURL());
				h2TcpServer = server;
				server = Server.createWebServer().start();
				LOG.fine("Web H2 Server started on " + server.getURL());
				h2WebServer = server;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The instanceof test sits in a catch for Error: if the H2 driver classes are absent from the
	 * classpath, loading them raises a NoClassDefFoundError, which turns into false instead of
	 * failing the repository.
	 */
	protected boolean isH2() {
		if (isH2 == null) {
			try {
				isH2 = dataSource instanceof JdbcDataSource;
			} catch (Error e) {
				isH2 = false;
			}
		}
		return isH2;
	}

	/**
	 * Same lazy detection as isH2, keyed on the PostgreSQL driver's base data source class.
	 */
	protected boolean isPostgres() {
		if (isPostgres == null) {
			try {
				isPostgres = dataSource instanceof BaseDataSource;
			} catch (Error e) {
				isPostgres = false;
			}
		}
		return isPostgres;
	}

	protected void beforeSchemaPreparation(SchemaPreparation schemaPreparation) {
		// The order matters: tables are renamed before their columns, because renameColumn looks
		// the table up under the new name that comes from the class.
		renameTable("Mandant", Settings.class);

		// If the new configuration table does not exist yet, the old one is renamed into it. If
		// both exist, the old one is a leftover and is dropped.
		if (!existsTable(name(AccountConfiguration.class))) {
			renameTable("settings__accountconfiguration", AccountConfiguration.class);
		} else {
			if (existsTable("settings__accountconfiguration")) {
				dropTable("settings__accountconfiguration");
			}
		}

		dropTable("Expense");
		dropTable("ExpensePosition");
		dropTable("AccountVatTrx");

		dropTable("article__descriptions");
		renameTable("OrderPrintFormat", DocumentPrintFormat.class);
		renameColumn(AccountConfiguration.class, "cashGroup", "liquidGroup");
		renameColumn(DocumentPrintFormat.class, "mandant", "sender");
		renameColumn(DocumentPrintFormat.class, "mandantLogo", "senderLogo");
		renameColumn(DocumentPrintFormat.class, "mandantOverRecipient", "senderOverRecipient");
		renameColumn(Article.class, "vp", "price");
		renameColumn(Article.class, "ekp", "purchasePrice");
		renameColumn(AssortmentArticle.class, "vp", "price");
		// Enum labels are renamed only on update and never on H2; renameEnumValue queries
		// PostgreSQL's enum_range.
		if (!isH2() && schemaPreparation == SchemaPreparation.update) {
			// enum-Type kann/darf nicht in H2 umbenannt werden
			renameEnumValue("tariffbase", "vp", "price");
			renameEnumValue("tariffbase", "ekp", "purchasePrice");
		}

		renameColumn(AccountTrx.class, "order_", name(AccountTrx.$.document));
		renameColumn(Email.class, "orderId", name(Email.$.document));
		renameColumn(Email.class, "orderType", name(Email.$.documentType));
		renameColumn(StockTrx.class, "orderPosition", name(StockTrx.$.documentPosition));
		renameColumn(TextTemplate.class, "orderType", name(TextTemplate.$.documentType));
		
		

		renameEnum("OrderCreateStatus", "DocumentCreateStatus");
		renameEnum("OrderType", "DocumentType");

		renameConstraint(DocumentPrintFormat.class, "orderprintformat_pkey", "documentprintformat_pkey");

		dropConstraint(Article.class, "article_nr_variant_key");

		// Data repairs run only when an existing schema is updated: a null article price becomes
		// 0.
		if (schemaPreparation == SchemaPreparation.update) {
			if (existsTable(name(Article.class))) {
				execute("UPDATE " + name(Article.class) + " SET " + name(Article.$.price) + " = 0 WHERE " + name(Article.$.price) + " IS NULL");
			}

			if (existsTable(name(AccountConfiguration.class))) {
				String liquidGroup = name(AccountConfiguration.$.liquidGroup);
				// An empty liquidGroup is filled with the id of the account numbered 10. If no
				// such account exists, the subquery yields NULL and the column stays empty.
				execute("UPDATE " + name(AccountConfiguration.class) + " SET " + liquidGroup + " = (SELECT id FROM " + name(Account.class) + " WHERE " + name(Account.$.number) + " = 10) WHERE " + liquidGroup + " IS NULL");
			}
		}
	}

	public boolean existsTable(String name) {
		// The match is case-insensitive through ilike and limited to the current schema; a null
		// count is treated as no table.
		Integer tableCount = execute(Integer.class, "SELECT count(*) FROM information_schema.tables WHERE table_schema = current_schema AND table_name ilike '" + name + "'");
		return tableCount != null && tableCount.intValue() > 0;
	}

	public void renameTable(String oldName, Class<?> clazz) {
		// The old table is renamed only if it is present, so a database that was already migrated
		// passes through unchanged.
		if (existsTable(oldName)) {
			String newName = name(clazz);
			LOG.info("Alter table " + oldName + " rename to " + newName);
			execute("ALTER TABLE " + oldName + " RENAME TO " + newName);
		}
	}

	public void dropTable(String name) {
		if (existsTable(name)) {
			LOG.info("Drop table " + name);
			execute("DROP TABLE " + name);
		}
	}

	public void renameColumn(Class<?> clazz, String oldName, String newName) {
		// Counts the old column case-insensitively in the table named after the class; the ALTER
		// runs only when the count is at least one.
		Integer columnCount = execute(Integer.class, "SELECT count(*) FROM information_schema.columns WHERE table_schema = current_schema AND table_name ilike '" + name(clazz) + "' AND column_name ilike '" + oldName + "'");
		if (columnCount != null && columnCount.intValue() > 0) {
			LOG.info("Alter table " + name(clazz) + " rename column " + oldName + " to " + newName);
			execute("ALTER TABLE " + name(clazz) + " RENAME COLUMN " + oldName + " TO " + newName);
		}
	}

	private void renameEnum(String oldName, String newName) {
		// Returns early on H2; PostgreSQL stores enum types in pg_type with typtype 'e'.
		if (isH2()) {
			return;
		}

		Integer count = execute(Integer.class, "SELECT count(*) FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace WHERE t.typtype = 'e' AND n.nspname = current_schema AND t.typname ilike ?", oldName);
		if (count != null && count.intValue() > 0) {
			LOG.info("Alter type " + oldName + " rename to " + newName);
			execute("ALTER TYPE " + oldName + " RENAME TO " + newName);
		}

		// PostgreSQL names the array type of an enum with a leading underscore, so the call
		// recurses once for it. For example, OrderType becomes DocumentType, and then _OrderType
		// becomes _DocumentType. The recursion stops because the underscore name fails the test.
		if (!oldName.startsWith("_")) {
			renameEnum("_" + oldName, "_" + newName);
		}
	}

	private void renameEnumValue(String enumName, String oldName, String newName) {
		// Reads up to 1000 labels of the enum and renames only when the old label is among them.
		List<String> existingValues = this.find(String.class, "SELECT unnest(enum_range(NULL::" + enumName + "))", 1000);
		if (existingValues.contains(oldName)) {
			LOG.info("Alter type " + enumName + " rename value " + oldName + " to " + newName);
			execute("ALTER TYPE " + enumName + " RENAME VALUE '" + oldName + "' TO '" + newName + "'");
		}
	}

	@SuppressWarnings("unused")
	private void dropEnum(String name) {
		if (isH2()) {
			return;
		}

		// Unlike renameEnum, this compares the type name exactly with "=", so case matters.
		Integer count = execute(Integer.class, "SELECT count(*) FROM pg_type t JOIN pg_namespace n ON n.oid = t.typnamespace WHERE t.typtype = 'e' AND n.nspname = current_schema AND t.typname = ?", name);
		if (count != null && count.intValue() > 0) {
			LOG.info("Drop type " + name);
			execute("DROP TYPE " + name);
		}
	}

	public void addUniqueConstraint(Class<?> clazz, Object... columns) {
		// The name is built from the table and each column. For Article number and variant it is
		// "unique_" plus the table, then "_" plus each column. The leading comma of the column
		// list is cut off by substring(1), so at least one column is needed: with none,
		// substring(1) on the empty string throws.
		String constraintName = "unique_" + name(clazz);
		String list = "";
		for (Object column : columns) {
			constraintName += "_" + name(column);
			list += "," + name(column);
		}
		List<Integer> countList = find(Integer.class, "SELECT COUNT(*) FROM information_schema.table_constraints WHERE table_schema = current_schema AND constraint_name ilike ?", 1, constraintName);
		// The constraint is added only when the case-insensitive lookup finds none, so repeated
		// startups don't fail.
		if (countList.isEmpty() || countList.get(0).intValue() < 1) {
			execute("ALTER TABLE " + name(clazz) + " ADD CONSTRAINT " + constraintName + " UNIQUE (" + list.substring(1) + ");");
		}
	}

	private void renameConstraint(Class<?> clazz, String oldName, String newName) {
		if (isH2()) {
			return;
		}

		// PostgreSQL only; the name is looked up in pg_constraint within the current schema.
		Integer count = execute(Integer.class, "SELECT count(*) FROM pg_constraint c JOIN pg_namespace n ON n.oid = c.connamespace WHERE n.nspname = current_schema AND c.conname ilike ?", oldName);
		if (count != null && count.intValue() > 0) {
			LOG.info("ALTER TABLE " + name(clazz) + " RENAME CONSTRAINT " + oldName + " TO " + newName);
			execute("ALTER TABLE " + name(clazz) + " RENAME CONSTRAINT " + oldName + " TO " + newName);
		}
	}

	public void dropConstraint(Class<?> clazz, String constraintName) {
		// Drops the constraint only if information_schema lists a constraint of that name, matched
		// case-insensitively.
		List<Integer> countList = find(Integer.class, "SELECT COUNT(*) FROM information_schema.table_constraints WHERE table_schema = current_schema AND constraint_name ilike ?", 1, constraintName);
		if (!countList.isEmpty() && countList.get(0).intValue() > 0) {
			LOG.info("Drop constraint " + constraintName);
			execute("ALTER TABLE " + name(clazz) + " DROP CONSTRAINT " + constraintName);
		}
	}

	public void addRegexConstraint(Class<?> clazz, String column, String regex) {
		// Named "regex_" plus the table and column. The check uses PostgreSQL's "~" regex match
		// operator.
		String constraintName = "regex_" + name(clazz) + "_" + name(column);
		List<Integer> countList = find(Integer.class, "SELECT COUNT(*) FROM information_schema.table_constraints WHERE table_schema = current_schema AND constraint_name ilike ?", 1, constraintName);
		if (countList.isEmpty() || countList.get(0).intValue() < 1) {
			execute("ALTER TABLE " + name(clazz) + " ADD CONSTRAINT " + constraintName + " CHECK (" + name(column) + " ~ '" + regex + "');");
		}
	}

	/**
	 * Auditing is on unless configured exactly as "false"; a copy of the database, that gets the
	 * audit rows of the source, turns it off.
	 */
	protected boolean auditing() {
		return !"false".equals(Configuration.get("auditing", "true"));
	}

	/**
	 * Constraints are added here, after every table exists, because they reference the prepared
	 * tables and columns.
	 */
	protected void afterSchemaPreparation(SchemaPreparation schemaPreparation, Collection<AbstractTable<?>> tables) throws SQLException {
		if (auditing()) {
			Connection connection = getConnection();

			// The shared log function must exist before the per-table triggers that call it.
			createLogChangeFunction(connection);

			// Audit and Numbering tables get no change trigger; every other prepared table gets
			// one.
			final Set<Class<?>> classesWithoutTrigger = Set.of(Audit.class, Numbering.class);
			tables.stream().filter(table -> !classesWithoutTrigger.contains(table.getClazz())).forEach(table -> createTriggers(connection, table));
		}

		new ConstraintBusinessYear(this);

		addUniqueConstraint(Account.class, Account.$.number);
		for (DocumentView.DocumentType documentType : DocumentView.DocumentType.values()) {
			if (documentType.getClazz() != null) {
				// Each document type that has a class gets a unique constraint on the number key
				// of that class.
				addUniqueConstraint(documentType.getClazz(), Keys.of(documentType.getClazz()).getKeys().number);
			}
		}
		addUniqueConstraint(Article.class, Article.$.number, Article.$.variant);
		// The prefix must be empty or one to three capital letters followed by a hyphen, for
		// example "AB-".
		addRegexConstraint(Numbering.class, Numbering.$.prefix, "^([A-Z]{1,3}-)?$");
	}

	/**
	 * Lets prepareData run inside a backend transaction; the cast assumes the backend's repository
	 * is a LisheaneRepository.
	 */
	public static class PrepareDataTransaction implements Transaction<Void> {

		private static final long serialVersionUID = 1L;

		@Override
		public Void execute() {
			((LisheaneRepository) Backend.getInstance().getRepository()).prepareData();
			return null;
		}

	}

	public void prepareData() {
		int tenant;
		// The tenant is the logged-in user's. Without a user, it falls back to the id of the first
		// Settings row, and with no Settings rows get(0) throws.
		if (LisheaneAuthentication.getUser() != null) {
			tenant = LisheaneAuthentication.getUser().tenant;
		} else {
			tenant = find(Settings.class, By.ALL).get(0).id;
		}
		(new InitializeAccountsTransaction(tenant)).execute();
	}

	protected void createLogChangeFunction(Connection connection) {
		if (isPostgres()) {
			// PostgreSQL only. On each change the function inserts the table name and NEW.id into
			// audt. Any error becomes a warning and a NULL return, so a failure in the audit does
			// not abort the statement that caused it.
			String sqlFunction = "CREATE OR REPLACE FUNCTION logchange() RETURNS trigger AS $function$\n" + "BEGIN\n"
					+ "	/* values in context of Trigger function: TG_TABLE_SCHEMA::TEXT, TG_TABLE_NAME::TEXT, session_user::TEXT, NEW, OLD, current_query() */\n"
					+ "	INSERT INTO audt (table_, rowid_)\n" + "	VALUES (TG_TABLE_NAME::TEXT, NEW.id);\n" + "    RETURN NULL;\n\n"
					+ "EXCEPTION\n" + "    WHEN others THEN\n" + "        RAISE WARNING '[logchange] - UDF ERROR [OTHER] - SQLSTATE: %, SQLERRM: %',SQLSTATE,SQLERRM;\n" + "        RETURN NULL;\n"
					+ "END;\n" + "$function$ LANGUAGE plpgsql;";
			execute(sqlFunction);
		}
	}

	private void createTriggers(Connection connection, AbstractTable<?> table) {
		String name = table.getTableName();
		String triggerName = "changetrigger_" + name;

		if (isH2()) {
			// On H2 the trigger is created only when information_schema shows none of that name,
			// and H2ChangeTrigger is called for each changed row.
			int count = execute(Integer.class, "SELECT COUNT(*) FROM information_schema.triggers WHERE trigger_name ilike ?", triggerName);
			if (count == 0) {
				execute("CREATE TRIGGER " + triggerName + " AFTER INSERT, UPDATE, DELETE ON " + name + " FOR EACH ROW CALL \"" + H2ChangeTrigger.class.getName() + "\"");
			}
		} else {
			// On PostgreSQL, CREATE OR REPLACE makes a repeated run overwrite the trigger instead
			// of failing.
			execute("CREATE OR REPLACE TRIGGER " + triggerName + " AFTER INSERT OR UPDATE OR DELETE ON " + name
					+ " FOR EACH ROW EXECUTE PROCEDURE logchange();");
		}
	}

	protected SqlIdentifier createSqlIdentifier() {
		if (isH2()) {
			// Sets the VALUE exception on the connection used during setup as well, since
			// identifiers are created before allocateConnection hands out the later ones.
			execute("SET NON_KEYWORDS VALUE");
		}
		return new LisheaneIdentifier();
	}

	public static class LisheaneIdentifier extends SqlIdentifier {

		public LisheaneIdentifier() {
			// 63 is PostgreSQL's limit on identifier length, which the superclass applies to
			// generated names.
			super(63);
		}

		@Override
		public String table(String identifier, Collection<String> alreadyUsedIdentifiers) {
			identifier = super.table(identifier, alreadyUsedIdentifiers);
			// The underscore-suffixed table names that the superclass produces for user and audit
			// are shortened to usr and audt; audt is the table the log function fills.
			if ("user_".equals(identifier)) {
				identifier = "usr";
			} else if ("audit_".equals(identifier)) {
				identifier = "audt";
			}
			return identifier;
		}

		@Override
		protected String identifier(String identifier, Collection<String> alreadyUsedIdentifiers) {
			identifier = super.identifier(identifier, alreadyUsedIdentifiers);
			// "value" returns before the lowercase step. Other names are mapped and then
			// lowercased: number_ becomes nr, date_ becomes date, user_ becomes usr.
			if ("value_".equals(identifier)) {
				return "value";
			}
			if ("date_".equals(identifier)) {
				identifier = "date";
			} else if ("number_".equals(identifier)) {
				identifier = "nr";
			} else if ("user_".equals(identifier)) {
				identifier = "usr";
			}
			// Column names are lowercased, apart from "value" above.
			return identifier.toLowerCase();
		}
	}

	public <T> T readDontLoadReferences(Class<T> clazz, Object id) {
		// Delegates to the table, which per its name reads the row without loading referenced
		// entities.
		return getTable(clazz).readDontLoadReferences(id);
	}

	/**
	 * Runs arbitrary SQL and returns rows as a JSON array of column-to-value maps, or the update
	 * count for a statement without rows; on SQLException the message text is returned instead.
	 */
	public String plainExecute(String query) {
		// The connection, statement and result set are closed by try-with-resources in reverse
		// order.
		try (Connection connection = getConnection();) {
			try (PreparedStatement statement = connection.prepareStatement(query);) {
				statement.execute();
				// A statement without a result set (update, delete, SHUTDOWN) answers its update count.
				try (ResultSet resultSet = statement.getResultSet()) {
					if (resultSet == null) {
						return String.valueOf(statement.getUpdateCount());
					}
					// Get details about the columns in the result
					ResultSetMetaData md = resultSet.getMetaData();
					int numCols = md.getColumnCount();
					// Column names are read by 1-based index. A name that can't be read becomes
					// "?", and that column's value is then looked up under "?".
					List<String> colNames = IntStream.range(0, numCols).mapToObj(i -> {
						try {
							return md.getColumnName(i + 1);
						} catch (SQLException e) {
							e.printStackTrace();
							return "?";
						}
					}).toList();

					ArrayList<HashMap<String, Object>> list = new ArrayList<>();
					// Each row becomes a map from column name to value. If two columns share a
					// name, they share one key, so a row with columns id, name gives {id=…,
					// name=…}.
					while (resultSet.next()) {
						HashMap<String, Object> map = new HashMap<>();

						for (String column : colNames) {
							Object value = resultSet.getObject(column);
							map.put(column, value);
						}

						list.add(map);
					}
					
					return new JsonWriter().write(list);
				}
			}
		} catch (SQLException x) {
			// Errors from preparing or running the statement come back as their message text
			// instead of being thrown.
			return x.getMessage();
		}
	}

	public String getColumnNames(Class<?> clazz) {
		Table<?> table = getTable(clazz);
		// Matches the table name exactly and in any schema, and reads at most 1000 column names.
		List<String> columnNames = find(String.class,
				"SELECT column_name FROM information_schema.columns WHERE table_name = ?", 1000, table.getName());

		{
			// The result is copied into an ArrayList before removeIf changes it. The four audit
			// columns are dropped, whatever their case.
			columnNames = new ArrayList<>(columnNames);
			columnNames.removeIf(s -> StringUtils.equals(s.toUpperCase(),
					"CREATEDATE", "LASTUPDATE", "DELETEDATE", "LASTCHANGEUSER"));
			return String.join(",", columnNames);
		}
	}

	public BigDecimal sum(String query, Serializable... parameters) {
		BigDecimal result = execute(BigDecimal.class, query, parameters);
		// SUM over no rows yields NULL, which becomes ZERO here.
		return result != null ? result : BigDecimal.ZERO;
	}

	public static <T> BigDecimal sum(Stream<T> stream, Function<? super T, BigDecimal> mapper) {
		// Adds with Calculation.add from a ZERO start, so an empty stream gives ZERO.
		return stream.map(mapper).reduce(BigDecimal.ZERO, (a, b) -> Calculation.add(a, b));
	}

	@NotNull
	public static BigDecimal sum(Object key, Query query) {
		Repository repository = Backend.getInstance().getRepository();
		Property property = Keys.getProperty(key);
		Class<?> declaringClass = property.getDeclaringClass();
		BigDecimal sum;
		if (repository instanceof SqlRepository sqlRepository) {
			// For an SQL repository the sum runs in the database. For the price key this builds
			// SELECT SUM(price) FROM article, adds the WHERE clause derived from the query, and
			// binds that clause's values as parameters.
			String queryString = "SELECT SUM(" + sqlRepository.name(key) + ") FROM " + sqlRepository.name(declaringClass);
			Table<?> table = sqlRepository.getTable(declaringClass);
			WhereClause<?> whereClause = new WhereClause(table, query);
			queryString += whereClause.getClause();
			List<Object> values = whereClause.getValues();
			sum = sqlRepository.execute(BigDecimal.class, queryString, values.toArray(new Serializable[0]));
			return sum != null ? sum : BigDecimal.ZERO;
		} else {
			// Other repository kinds load the matching objects and add the property values in
			// memory, starting from ZERO.
			List<?> objects = repository.find(declaringClass, query);
			return objects.stream().map(o -> (BigDecimal) property.getValue(o)).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
	}

}

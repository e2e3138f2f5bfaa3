// Stand-in for the persistence framework's database layer (com.adventnet.db.api): runs queries and
// writes on the embedded H2 database, with values bound as parameters. The URL comes from the
// system property sdp.db.url, by default a file database under <server.home>/data/. Each thread
// has its own connection.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;

import java.io.File;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

public class RelationalAPI
{
	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private final ThreadLocal<Connection> connections = new ThreadLocal<>();
	private final ThreadLocal<String> connectionUrls = new ThreadLocal<>();
	private final Map<String, List<String>> columnNames = new HashMap<>();
	private final Map<String, List<String>> primaryKeys = new HashMap<>();
	private final Map<String, String> generatedKeyColumns = new HashMap<>();
	private final Map<String, Long> lastKeys = new HashMap<>();
	private final List<Consumer<String>> writeListeners = new CopyOnWriteArrayList<>();
	private volatile Function<Table, Criteria> selectCriteria = table -> null;
	private final ThreadLocal<Set<String>> transactionTables = ThreadLocal.withInitial(LinkedHashSet::new);
	private String initializedUrl;

	public static RelationalAPI getInstance()
	{
		return INSTANCE;
	}

	public static String getURL()
	{
		String home = System.getProperty("server.home", System.getProperty("user.dir"));
		String url = System.getProperty("sdp.db.url", "jdbc:h2:file:" + new File(home, "data").getAbsolutePath() + File.separator + "servicedesk");
		return url.contains("MODE=") ? url : url + ";MODE=LEGACY";
	}

	/** The connection of this thread; the first one to a database creates its schema. */
	public Connection getConnection() throws SQLException
	{
		String url = getURL();
		Connection connection = connections.get();
		if (connection != null && !connection.isClosed() && url.equals(connectionUrls.get()))
		{
			return connection;
		}
		connection = DriverManager.getConnection(url);
		connections.set(connection);
		connectionUrls.set(url);
		synchronized (this)
		{
			if (!url.equals(initializedUrl))
			{
				columnNames.clear();
				primaryKeys.clear();
				generatedKeyColumns.clear();
				lastKeys.clear();
				try
				{
					PersistenceInitializer.initialize(connection);
				}
				catch (Exception e)
				{
					throw new SQLException("Cannot initialise " + url, e);
				}
				initializedUrl = url;
				// Another database: what was read from the last one is stale, so every table counts as written.
				try (ResultSet rs = connection.createStatement().executeQuery("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'"))
				{
					while (rs.next())
					{
						written(rs.getString(1));
					}
				}
			}
		}
		return connection;
	}

	public String getSelectSQL(SelectQuery query) throws Exception
	{
		return ((SelectQueryImpl) query).toSQL(new ArrayList<>());
	}

	/** Called with the table name after each write to that table. */
	public void addWriteListener(Consumer<String> listener)
	{
		writeListeners.add(listener);
	}

	/** Called with each table of a select; the criteria it gives, if any, is added to the select's. */
	public void setSelectCriteria(Function<Table, Criteria> selectCriteria)
	{
		this.selectCriteria = selectCriteria;
	}

	public Criteria getSelectCriteria(Table table)
	{
		return selectCriteria.apply(table);
	}

	private void written(String tableName) throws SQLException
	{
		if (!getConnection().getAutoCommit())
		{
			transactionTables.get().add(tableName);
		}
		for (Consumer<String> listener : writeListeners)
		{
			listener.accept(tableName);
		}
	}

	/** Commits the transaction of this thread's connection. */
	public void commit() throws SQLException
	{
		getConnection().commit();
		transactionTables.get().clear();
	}

	/** Rolls back the transaction of this thread's connection; the tables it wrote count as written again. */
	public void rollback() throws SQLException
	{
		getConnection().rollback();
		for (String tableName : new ArrayList<>(transactionTables.get()))
		{
			written(tableName);
		}
		transactionTables.get().clear();
	}

	public synchronized List<String> getColumnNames(String tableName) throws SQLException
	{
		String table = tableName.toUpperCase();
		if (!columnNames.containsKey(table))
		{
			List<String> names = new ArrayList<>();
			DatabaseMetaData meta = getConnection().getMetaData();
			try (ResultSet rs = meta.getColumns(null, "PUBLIC", table, null))
			{
				while (rs.next())
				{
					names.add(rs.getString("COLUMN_NAME"));
					if ("YES".equals(rs.getString("IS_AUTOINCREMENT")))
					{
						generatedKeyColumns.put(table, rs.getString("COLUMN_NAME"));
					}
				}
			}
			if (names.isEmpty())
			{
				throw new SQLException("No table " + tableName);
			}
			List<String> key = new ArrayList<>();
			try (ResultSet rs = meta.getPrimaryKeys(null, "PUBLIC", table))
			{
				while (rs.next())
				{
					key.add(rs.getString("COLUMN_NAME"));
				}
			}
			primaryKeys.put(table, key);
			columnNames.put(table, names);
		}
		return columnNames.get(table);
	}

	public synchronized List<String> getPrimaryKey(String tableName) throws SQLException
	{
		getColumnNames(tableName);
		return primaryKeys.get(tableName.toUpperCase());
	}

	public synchronized String getGeneratedKeyColumn(String tableName) throws SQLException
	{
		getColumnNames(tableName);
		return generatedKeyColumns.get(tableName.toUpperCase());
	}

	/** The next generated key of a table, taken now so a new row carries it before it is added. */
	public synchronized Long nextKey(String tableName) throws SQLException
	{
		String table = tableName.toUpperCase();
		long next = 1;
		try (PreparedStatement ps = getConnection().prepareStatement(
				"SELECT IDENTITY_BASE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? AND IS_IDENTITY = 'YES'"))
		{
			ps.setString(1, table);
			try (ResultSet rs = ps.executeQuery())
			{
				if (rs.next())
				{
					next = rs.getLong(1);
				}
			}
		}
		Long last = lastKeys.get(table);
		if (last != null && last >= next)
		{
			next = last + 1;
		}
		lastKeys.put(table, next);
		return next;
	}

	private PreparedStatement prepare(String sql, List<Object> params) throws SQLException
	{
		PreparedStatement ps = getConnection().prepareStatement(sql);
		for (int i = 0; i < params.size(); i++)
		{
			ps.setObject(i + 1, params.get(i));
		}
		return ps;
	}

	private static Object read(ResultSet rs, int index) throws SQLException
	{
		Object value = rs.getObject(index);
		return value instanceof Clob ? rs.getString(index) : value;
	}

	/** Runs the query; rows are split per table alias and each row appears once per table. */
	public DataObject get(SelectQuery selectQuery) throws Exception
	{
		SelectQueryImpl query = (SelectQueryImpl) selectQuery.clone();
		List<Column> columns = query.getExpandedSelectColumns();
		boolean distinct = false;
		List<String> aliases = new ArrayList<>();
		for (Column column : columns)
		{
			distinct = distinct || column.isDistinct();
			if (!aliases.contains(column.getTableAlias().toUpperCase()))
			{
				aliases.add(column.getTableAlias().toUpperCase());
			}
		}
		if (!distinct)
		{
			for (String alias : aliases)
			{
				for (String key : getPrimaryKey(query.getTableName(alias)))
				{
					boolean selected = false;
					for (Column column : columns)
					{
						selected = selected || column.getTableAlias().equalsIgnoreCase(alias) && column.getColumnName().equalsIgnoreCase(key);
					}
					if (!selected)
					{
						query.addSelectColumn(Column.getColumn(alias, key));
					}
				}
			}
			columns = query.getExpandedSelectColumns();
		}
		List<Object> params = new ArrayList<>();
		String sql = query.toSQL(params);
		Map<String, Map<List<Object>, Row>> tables = new LinkedHashMap<>();
		Map<String, String> aliasNames = new HashMap<>();
		for (Column column : columns)
		{
			tables.putIfAbsent(column.getTableAlias().toUpperCase(), new LinkedHashMap<>());
			aliasNames.putIfAbsent(column.getTableAlias().toUpperCase(), column.getTableAlias());
		}
		try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				for (Map.Entry<String, Map<List<Object>, Row>> table : tables.entrySet())
				{
					Map<String, Object> values = new LinkedHashMap<>();
					boolean allNull = true;
					for (int i = 0; i < columns.size(); i++)
					{
						if (columns.get(i).getTableAlias().equalsIgnoreCase(table.getKey()))
						{
							Object value = read(rs, i + 1);
							allNull = allNull && value == null;
							values.put(columns.get(i).getColumnName().toUpperCase(), value);
						}
					}
					if (allNull)
					{
						continue;
					}
					List<Object> identity = new ArrayList<>();
					List<String> key = distinct ? new ArrayList<>() : getPrimaryKey(query.getTableName(table.getKey()));
					for (String column : key.isEmpty() ? values.keySet() : key)
					{
						identity.add(values.get(column));
					}
					table.getValue().putIfAbsent(identity, new Row(aliasNames.get(table.getKey()), values));
				}
			}
		}
		DataObject dataObject = new DataObject(query.getJoins());
		for (Map<List<Object>, Row> rows : tables.values())
		{
			rows.values().forEach(dataObject::addRow);
		}
		return dataObject;
	}

	/** Every row of a table that matches the criteria. */
	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		return get(query);
	}

	/** The values of the first selected column of a query, in result order. */
	public List<Object> getFirstColumnValues(SelectQuery query) throws Exception
	{
		List<Object> values = new ArrayList<>();
		DataSet dataSet = executeQuery(query);
		String first = ((SelectQueryImpl) query).getExpandedSelectColumns().get(0).getColumnAlias();
		while (dataSet.next())
		{
			values.add(dataSet.getValue(first));
		}
		return values;
	}

	/** Runs the query and gives its rows by column alias (a column's name unless aliased). */
	public DataSet executeQuery(SelectQuery selectQuery) throws Exception
	{
		SelectQueryImpl query = (SelectQueryImpl) selectQuery;
		List<Column> columns = query.getExpandedSelectColumns();
		List<Object> params = new ArrayList<>();
		List<Map<String, Object>> rows = new ArrayList<>();
		try (PreparedStatement ps = prepare(query.toSQL(params), params); ResultSet rs = ps.executeQuery())
		{
			while (rs.next())
			{
				Map<String, Object> row = new HashMap<>();
				for (int i = columns.size() - 1; i >= 0; i--)
				{
					row.put(columns.get(i).getColumnAlias().toUpperCase(), read(rs, i + 1));
				}
				rows.add(row);
			}
		}
		return new DataSet()
		{
			private int index = -1;

			@Override
			public boolean next()
			{
				return ++index < rows.size();
			}

			@Override
			public Object getValue(String columnName)
			{
				return rows.get(index).get(columnName.toUpperCase());
			}

			@Override
			public Long getAsLong(String columnName)
			{
				Object value = getValue(columnName);
				return value == null ? null : Long.valueOf(value.toString());
			}
		};
	}

	/** Inserts the new rows, updates the changed ones and deletes the removed ones. */
	public void update(DataObject dataObject) throws SQLException
	{
		for (Row row : dataObject.getDeletedRows())
		{
			List<Object> params = new ArrayList<>();
			String where = keyCondition(row, params);
			execute("DELETE FROM " + quote(row.getTableName()) + where, params, row.getTableName());
		}
		dataObject.getDeletedRows().clear();
		for (Row row : dataObject.getAllRows())
		{
			if (!row.isPersisted())
			{
				insert(row);
			}
			else if (!row.getChangedColumns().isEmpty())
			{
				List<Object> params = new ArrayList<>();
				StringBuilder sql = new StringBuilder("UPDATE ").append(quote(row.getTableName())).append(" SET ");
				int i = 0;
				for (String column : row.getChangedColumns())
				{
					sql.append(i++ == 0 ? "" : ", ").append(quote(column)).append(" = ?");
					params.add(row.get(column));
				}
				sql.append(keyCondition(row, params));
				execute(sql.toString(), params, row.getTableName());
			}
			row.markPersisted();
		}
	}

	private void insert(Row row) throws SQLException
	{
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> params = new ArrayList<>();
		for (Map.Entry<String, Object> entry : row.getValues().entrySet())
		{
			if (entry.getValue() != null)
			{
				columns.append(params.isEmpty() ? "" : ", ").append(quote(entry.getKey()));
				marks.append(params.isEmpty() ? "?" : ", ?");
				params.add(entry.getValue());
			}
		}
		String sql = params.isEmpty() ? "INSERT INTO " + quote(row.getTableName()) + " DEFAULT VALUES"
				: "INSERT INTO " + quote(row.getTableName()) + " (" + columns + ") VALUES (" + marks + ")";
		execute(sql, params, row.getTableName());
	}

	private String keyCondition(Row row, List<Object> params) throws SQLException
	{
		List<String> key = getPrimaryKey(row.getTableName());
		if (key.isEmpty())
		{
			throw new SQLException("Table " + row.getTableName() + " has no primary key");
		}
		StringBuilder where = new StringBuilder(" WHERE ");
		for (int i = 0; i < key.size(); i++)
		{
			where.append(i == 0 ? "" : " AND ").append(quote(key.get(i))).append(" = ?");
			params.add(row.get(key.get(i)));
		}
		return where.toString();
	}

	/** Deletes the rows of the criteria's table that match it. */
	public void delete(Criteria criteria) throws SQLException
	{
		String table = criteria.getTableAliases().get(0);
		List<Object> params = new ArrayList<>();
		execute("DELETE FROM " + quote(table) + " WHERE " + criteria.toSQL(params), params, table);
	}

	public void update(UpdateQueryImpl query) throws SQLException
	{
		List<Object> params = new ArrayList<>();
		execute(query.toSQL(params), params, query.getTableName());
	}

	private int execute(String sql, List<Object> params, String tableName) throws SQLException
	{
		try (PreparedStatement ps = prepare(sql, params))
		{
			int count = ps.executeUpdate();
			written(tableName);
			return count;
		}
	}

	private static String quote(String identifier)
	{
		return "\"" + identifier.toUpperCase() + "\"";
	}
}

// Stand-in for the persistence framework (com.adventnet.persistence): one row of a table. A new
// row of a table with a generated key gets its key at once, so other rows can refer to it before
// it is added.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class Row
{
	private final String tableName;
	private final Map<String, Object> values = new LinkedHashMap<>();
	private final Set<String> changedColumns = new LinkedHashSet<>();
	private boolean persisted;

	public Row(String tableName)
	{
		this.tableName = tableName;
		try
		{
			String keyColumn = RelationalAPI.getInstance().getGeneratedKeyColumn(tableName);
			if (keyColumn != null)
			{
				values.put(keyColumn, RelationalAPI.getInstance().nextKey(tableName));
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("Cannot create a row of " + tableName, e);
		}
	}

	/** A row read from the database. */
	public Row(String tableName, Map<String, Object> values)
	{
		this.tableName = tableName;
		this.values.putAll(values);
		this.persisted = true;
	}

	public String getTableName()
	{
		return tableName;
	}

	public Object get(String columnName)
	{
		return values.get(columnName.toUpperCase());
	}

	public void set(String columnName, Object value)
	{
		values.put(columnName.toUpperCase(), value);
		changedColumns.add(columnName.toUpperCase());
	}

	public Long getLong(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : Long.valueOf(value.toString());
	}

	public String getString(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : value.toString();
	}

	public Boolean getBoolean(String columnName)
	{
		Object value = get(columnName);
		return value == null ? null : Boolean.valueOf(value.toString());
	}

	/** The column values, by upper-case column name. */
	public Map<String, Object> getValues()
	{
		return values;
	}

	public Set<String> getChangedColumns()
	{
		return changedColumns;
	}

	public boolean isPersisted()
	{
		return persisted;
	}

	/** Called by the data layer once the row is written. */
	public void markPersisted()
	{
		persisted = true;
		changedColumns.clear();
	}

	@Override
	public String toString()
	{
		return tableName + values;
	}
}

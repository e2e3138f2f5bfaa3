// Stand-in for the persistence framework's query API (com.adventnet.ds.query): an UPDATE of the
// rows of one table that match a criteria.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl
{
	private final String tableName;
	private final Map<String, Object> updateColumns = new LinkedHashMap<>();
	private Criteria criteria;

	public UpdateQueryImpl(String tableName)
	{
		this.tableName = tableName;
	}

	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	public void setUpdateColumn(String columnName, Object value)
	{
		updateColumns.put(columnName, value);
	}

	public String getTableName()
	{
		return tableName;
	}

	/** The UPDATE as SQL with '?' placeholders; values are appended to params. */
	public String toSQL(List<Object> params)
	{
		StringBuilder sql = new StringBuilder("UPDATE ").append(SelectQueryImpl.quote(tableName)).append(" SET ");
		int i = 0;
		for (Map.Entry<String, Object> entry : updateColumns.entrySet())
		{
			sql.append(i++ == 0 ? "" : ", ").append(SelectQueryImpl.quote(entry.getKey())).append(" = ?");
			params.add(entry.getValue());
		}
		if (criteria != null)
		{
			sql.append(" WHERE ").append(criteria.toSQL(params));
		}
		return sql.toString();
	}
}

// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a column of a table
// alias; "*" stands for every column of the table.
package com.adventnet.ds.query;

public class Column implements Cloneable
{
	private String tableAlias;
	private String columnName;
	private String columnAlias;
	private boolean distinct;

	public Column(String tableAlias, String columnName)
	{
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnName;
	}

	public static Column getColumn(String tableAlias, String columnName)
	{
		return new Column(tableAlias, columnName);
	}

	public Column distinct()
	{
		Column copy = new Column(tableAlias, columnName);
		copy.columnAlias = columnAlias;
		copy.distinct = true;
		return copy;
	}

	public boolean isDistinct()
	{
		return distinct;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public String getColumnAlias()
	{
		return columnAlias;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public void setColumnAlias(String columnAlias)
	{
		this.columnAlias = columnAlias;
	}

	public void setTableAlias(String tableAlias)
	{
		this.tableAlias = tableAlias;
	}

	/** The column as SQL: "ALIAS"."COLUMN". */
	public String toSQL()
	{
		return SelectQueryImpl.quote(tableAlias) + "." + SelectQueryImpl.quote(columnName);
	}

	@Override
	public String toString()
	{
		return tableAlias + "." + columnName;
	}
}

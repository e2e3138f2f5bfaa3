// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a table of a query.
package com.adventnet.ds.query;

public class Table
{
	private final String tableName;
	private final String tableAlias;

	public Table(String tableName, String tableAlias)
	{
		this.tableName = tableName;
		this.tableAlias = tableAlias == null ? tableName : tableAlias;
	}

	public static Table getTable(String tableName)
	{
		return new Table(tableName, tableName);
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getTableAlias()
	{
		return tableAlias;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Table && ((Table) other).tableAlias.equalsIgnoreCase(tableAlias)
				&& ((Table) other).tableName.equalsIgnoreCase(tableName);
	}

	@Override
	public int hashCode()
	{
		return tableAlias.toUpperCase().hashCode();
	}

	@Override
	public String toString()
	{
		return tableAlias;
	}
}

// Stand-in for the persistence framework's query API (com.adventnet.ds.query): an ORDER BY column.
package com.adventnet.ds.query;

public class SortColumn
{
	final Column column;
	final boolean ascending;

	public SortColumn(Column column, boolean ascending)
	{
		this.column = column;
		this.ascending = ascending;
	}

	public SortColumn(String tableAlias, String columnName, boolean ascending)
	{
		this(Column.getColumn(tableAlias, columnName), ascending);
	}
}

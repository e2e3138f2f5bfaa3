// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a join on column pairs.
package com.adventnet.ds.query;

public class Join
{
	public static final int LEFT_JOIN = 1;
	public static final int INNER_JOIN = 2;

	final Table baseTable;
	final Table referencedTable;
	final String[] baseColumns;
	final String[] referencedColumns;
	final int joinType;

	public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this(Table.getTable(baseTable), Table.getTable(referencedTable), baseColumns, referencedColumns, joinType);
	}

	public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType)
	{
		this.baseTable = baseTable;
		this.referencedTable = referencedTable;
		this.baseColumns = baseColumns;
		this.referencedColumns = referencedColumns;
		this.joinType = joinType;
	}

	public String getBaseTableAlias()
	{
		return baseTable.getTableAlias();
	}

	public String getReferencedTableAlias()
	{
		return referencedTable.getTableAlias();
	}

	public String[] getBaseColumns()
	{
		return baseColumns;
	}

	public String[] getReferencedColumns()
	{
		return referencedColumns;
	}
}

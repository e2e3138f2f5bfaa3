package com.calvodex.sdpod.v3api.entity;

/**
 * A field of a v3 API entity and the table column that holds it.
 */
public class Field
{
	private final String name;
	private final String tableName;
	private final String columnName;

	public Field(String name, String tableName, String columnName)
	{
		this.name = name;
		this.tableName = tableName;
		this.columnName = columnName;
	}

	public String getName()
	{
		return name;
	}

	public String getTableName()
	{
		return tableName;
	}

	public String getColumnName()
	{
		return columnName;
	}
}

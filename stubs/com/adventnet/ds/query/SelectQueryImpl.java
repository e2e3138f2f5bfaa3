// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a SELECT on a base
// table with joins, criteria, sort columns and a range, turned into parameterised SQL; the data
// layer's criteria for each of its tables is added.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery
{
	private ArrayList<Table> tables = new ArrayList<>();
	private ArrayList<Column> selectColumns = new ArrayList<>();
	private ArrayList<Join> joins = new ArrayList<>();
	private ArrayList<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private Range range;

	public SelectQueryImpl(Table baseTable)
	{
		tables.add(baseTable);
	}

	static String quote(String identifier)
	{
		return "\"" + identifier.toUpperCase() + "\"";
	}

	@Override
	public void addSelectColumn(Column column)
	{
		selectColumns.add(column);
	}

	public List<Column> getSelectColumns()
	{
		return selectColumns;
	}

	@Override
	public void setCriteria(Criteria criteria)
	{
		this.criteria = criteria;
	}

	@Override
	public Criteria getCriteria()
	{
		return criteria;
	}

	/** A join between two tables that are both in the query already is left out. */
	@Override
	public void addJoin(Join join)
	{
		if (tables.contains(join.baseTable) && tables.contains(join.referencedTable))
		{
			return;
		}
		joins.add(join);
		tables.add(tables.contains(join.referencedTable) ? join.baseTable : join.referencedTable);
	}

	public List<Join> getJoins()
	{
		return joins;
	}

	@Override
	public List getTableList()
	{
		return tables;
	}

	@Override
	public void addSortColumn(SortColumn sortColumn)
	{
		sortColumns.add(sortColumn);
	}

	@Override
	public void setRange(Range range)
	{
		this.range = range;
	}

	@Override
	public Object clone()
	{
		try
		{
			SelectQueryImpl copy = (SelectQueryImpl) super.clone();
			copy.tables = new ArrayList<>(tables);
			copy.selectColumns = new ArrayList<>(selectColumns);
			copy.joins = new ArrayList<>(joins);
			copy.sortColumns = new ArrayList<>(sortColumns);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The selected columns with each "*" replaced by the columns of its table, in the order
	 * they are selected; columns of a table that the query does not name are left out.
	 */
	public List<Column> getExpandedSelectColumns() throws Exception
	{
		List<Column> expanded = new ArrayList<>();
		for (Column column : selectColumns)
		{
			if (!tables.contains(new Table(getTableName(column.getTableAlias()), column.getTableAlias())))
			{
				continue;
			}
			if ("*".equals(column.getColumnName()))
			{
				for (String name : RelationalAPI.getInstance().getColumnNames(getTableName(column.getTableAlias())))
				{
					expanded.add(Column.getColumn(column.getTableAlias(), name));
				}
			}
			else
			{
				expanded.add(column);
			}
		}
		return expanded;
	}

	/** The table that an alias of this query stands for. */
	public String getTableName(String alias)
	{
		for (Table table : tables)
		{
			if (table.getTableAlias().equalsIgnoreCase(alias))
			{
				return table.getTableName();
			}
		}
		return alias;
	}

	/** The SELECT as SQL with '?' placeholders; values are appended to params. */
	public String toSQL(List<Object> params) throws Exception
	{
		return toSQL(params, false);
	}

	String toSQL(List<Object> params, boolean subQuery)
	{
		try
		{
			List<Column> columns = getExpandedSelectColumns();
			StringBuilder sql = new StringBuilder("SELECT ");
			for (Column column : columns)
			{
				if (column.isDistinct())
				{
					sql.append("DISTINCT ");
					break;
				}
			}
			for (int i = 0; i < (subQuery ? 1 : columns.size()); i++)
			{
				sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
			}
			Table base = tables.get(0);
			sql.append(" FROM ").append(quote(base.getTableName())).append(' ').append(quote(base.getTableAlias()));
			List<Table> joined = new ArrayList<>();
			joined.add(base);
			for (Join join : joins)
			{
				boolean baseJoined = joined.contains(join.baseTable);
				Table table = baseJoined ? join.referencedTable : join.baseTable;
				joined.add(table);
				sql.append(join.joinType == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ");
				sql.append(quote(table.getTableName())).append(' ').append(quote(table.getTableAlias())).append(" ON ");
				for (int i = 0; i < join.baseColumns.length; i++)
				{
					sql.append(i == 0 ? "" : " AND ");
					sql.append(quote(join.baseTable.getTableAlias())).append('.').append(quote(join.baseColumns[i]));
					sql.append(" = ").append(quote(join.referencedTable.getTableAlias())).append('.').append(quote(join.referencedColumns[i]));
				}
			}
			Criteria where = criteria;
			for (Table table : tables)
			{
				Criteria added = RelationalAPI.getInstance().getSelectCriteria(table);
				where = where == null ? added : where.and(added);
			}
			if (where != null)
			{
				sql.append(" WHERE ").append(where.toSQL(params));
			}
			if (!subQuery)
			{
				for (int i = 0; i < sortColumns.size(); i++)
				{
					sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).column.toSQL());
					sql.append(sortColumns.get(i).ascending ? " ASC" : " DESC");
				}
				if (range != null)
				{
					sql.append(" OFFSET ").append(Math.max(0, range.startIndex)).append(" ROWS");
					if (range.numOfObjects > 0)
					{
						sql.append(" FETCH NEXT ").append(range.numOfObjects).append(" ROWS ONLY");
					}
				}
			}
			return sql.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}

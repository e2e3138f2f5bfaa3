// Stand-in for the persistence framework (com.adventnet.persistence): the rows of a query, split
// per table in result order, or rows gathered to be written. Rows are filtered in memory by
// Criteria; a row of one table is related to rows of another by the joins of the query that built
// this object.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class DataObject
{
	private final Map<String, List<Row>> rows = new LinkedHashMap<>();
	private final List<Row> deletedRows = new ArrayList<>();
	private final List<Row> addedRows = new ArrayList<>();
	private final List<Join> joins;

	public DataObject()
	{
		this(Collections.emptyList());
	}

	public DataObject(List<Join> joins)
	{
		this.joins = joins;
	}

	private List<Row> rowsOf(String tableName)
	{
		List<Row> list = rows.get(tableName.toUpperCase());
		return list == null ? Collections.emptyList() : list;
	}

	public boolean isEmpty()
	{
		for (List<Row> list : rows.values())
		{
			if (!list.isEmpty())
			{
				return false;
			}
		}
		return true;
	}

	public boolean containsTable(String tableName)
	{
		return !rowsOf(tableName).isEmpty();
	}

	public List<String> getTableNames()
	{
		List<String> names = new ArrayList<>();
		for (List<Row> list : rows.values())
		{
			if (!list.isEmpty())
			{
				names.add(list.get(0).getTableName());
			}
		}
		return names;
	}

	public Iterator getRows(String tableName)
	{
		return new ArrayList<>(rowsOf(tableName)).iterator();
	}

	public Iterator getRows(String tableName, Criteria criteria)
	{
		return matching(tableName, criteria).iterator();
	}

	public Iterator getRows(String tableName, Row relatedRow)
	{
		return related(relatedRow, tableName).iterator();
	}

	public Row getRow(String tableName)
	{
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria)
	{
		List<Row> found = matching(tableName, criteria);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row getRow(String tableName, Row relatedRow)
	{
		List<Row> found = related(relatedRow, tableName);
		return found.isEmpty() ? null : found.get(0);
	}

	public Row getFirstRow(String tableName)
	{
		List<Row> list = rowsOf(tableName);
		return list.isEmpty() ? null : list.get(0);
	}

	public Row getLastRow(String tableName)
	{
		List<Row> list = rowsOf(tableName);
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public Object getFirstValue(String tableName, String columnName)
	{
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Criteria criteria)
	{
		Row row = getRow(tableName, criteria);
		return row == null ? null : row.get(columnName);
	}

	public Object getValue(String tableName, String columnName, Row relatedRow)
	{
		Row row = getRow(tableName, relatedRow);
		return row == null ? null : row.get(columnName);
	}

	public int size(String tableName)
	{
		return rowsOf(tableName).size();
	}

	public void addRow(Row row)
	{
		rows.computeIfAbsent(row.getTableName().toUpperCase(), key -> new ArrayList<>()).add(row);
		addedRows.add(row);
	}

	/** Puts the row in place of the row of its table with the same key, or adds it. */
	public void updateRow(Row row) throws Exception
	{
		List<Row> list = rowsOf(row.getTableName());
		if (list.contains(row))
		{
			return;
		}
		List<String> key = RelationalAPI.getInstance().getPrimaryKey(row.getTableName());
		for (int i = 0; i < list.size(); i++)
		{
			if (sameKey(list.get(i), row, key))
			{
				for (String column : row.getValues().keySet())
				{
					list.get(i).set(column, row.get(column));
				}
				return;
			}
		}
		addRow(row);
	}

	private static boolean sameKey(Row a, Row b, List<String> key)
	{
		for (String column : key)
		{
			if (!Objects.equals(String.valueOf(a.get(column)), String.valueOf(b.get(column))))
			{
				return false;
			}
		}
		return !key.isEmpty();
	}

	/** Removes the rows of the table that match (all of them for a null criteria). */
	public void deleteRows(String tableName, Criteria criteria)
	{
		List<Row> found = criteria == null ? new ArrayList<>(rowsOf(tableName)) : matching(tableName, criteria);
		rowsOf(tableName).removeAll(found);
		for (Row row : found)
		{
			if (row.isPersisted())
			{
				deletedRows.add(row);
			}
		}
	}

	public void deleteRow(Row row)
	{
		if (rowsOf(row.getTableName()).remove(row) && row.isPersisted())
		{
			deletedRows.add(row);
		}
	}

	/** Rows removed from this object that are still in the database. */
	public List<Row> getDeletedRows()
	{
		return deletedRows;
	}

	/** Every row, in the order the rows were added. */
	public List<Row> getAllRows()
	{
		List<Row> all = new ArrayList<>();
		for (Row row : addedRows)
		{
			if (rowsOf(row.getTableName()).contains(row))
			{
				all.add(row);
			}
		}
		return all;
	}

	private List<Row> matching(String tableName, Criteria criteria)
	{
		List<Row> found = new ArrayList<>();
		for (Row row : rowsOf(tableName))
		{
			if (criteria == null || criteria.matches(column -> valuesOf(row, column)))
			{
				found.add(row);
			}
		}
		return found;
	}

	private List<Object> valuesOf(Row row, Column column)
	{
		List<Object> values = new ArrayList<>();
		if (column.getTableAlias().equalsIgnoreCase(row.getTableName()))
		{
			values.add(row.get(column.getColumnName()));
		}
		else
		{
			for (Row other : related(row, column.getTableAlias()))
			{
				values.add(other.get(column.getColumnName()));
			}
		}
		return values;
	}

	/** The rows of a table reached from a row through the joins, step by step. */
	private List<Row> related(Row from, String tableName)
	{
		if (from == null)
		{
			return Collections.emptyList();
		}
		if (from.getTableName().equalsIgnoreCase(tableName))
		{
			return Arrays.asList(from);
		}
		List<Join> path = path(from.getTableName(), tableName);
		List<Row> current = Arrays.asList(from);
		String currentTable = from.getTableName();
		for (Join join : path)
		{
			boolean forward = join.getBaseTableAlias().equalsIgnoreCase(currentTable);
			String[] fromColumns = forward ? join.getBaseColumns() : join.getReferencedColumns();
			String[] toColumns = forward ? join.getReferencedColumns() : join.getBaseColumns();
			String nextTable = forward ? join.getReferencedTableAlias() : join.getBaseTableAlias();
			List<Row> next = new ArrayList<>();
			for (Row candidate : rowsOf(nextTable))
			{
				for (Row row : current)
				{
					boolean equal = true;
					for (int i = 0; i < fromColumns.length; i++)
					{
						Object value = row.get(fromColumns[i]);
						equal = equal && value != null && String.valueOf(value).equals(String.valueOf(candidate.get(toColumns[i])));
					}
					if (equal)
					{
						next.add(candidate);
						break;
					}
				}
			}
			current = next;
			currentTable = nextTable;
		}
		return path.isEmpty() ? Collections.emptyList() : current;
	}

	/** The shortest chain of joins from one table alias to another. */
	private List<Join> path(String from, String to)
	{
		Map<String, List<Join>> paths = new HashMap<>();
		paths.put(from.toUpperCase(), new ArrayList<>());
		Deque<String> queue = new ArrayDeque<>(Arrays.asList(from.toUpperCase()));
		while (!queue.isEmpty())
		{
			String table = queue.poll();
			if (table.equalsIgnoreCase(to))
			{
				return paths.get(table);
			}
			for (Join join : joins)
			{
				String base = join.getBaseTableAlias().toUpperCase();
				String referenced = join.getReferencedTableAlias().toUpperCase();
				String other = base.equals(table) ? referenced : referenced.equals(table) ? base : null;
				if (other != null && !paths.containsKey(other))
				{
					List<Join> path = new ArrayList<>(paths.get(table));
					path.add(join);
					paths.put(other, path);
					queue.add(other);
				}
			}
		}
		return Collections.emptyList();
	}

	@Override
	public String toString()
	{
		return rows.toString();
	}
}

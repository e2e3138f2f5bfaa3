// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a condition on a
// column, or two conditions joined with AND / OR. Comparators: 0 equal (null: IS NULL), 1 not equal,
// 2 like with '*' as the wildcard, 8 in, 9 not in; the value of 8 and 9 is an array, a collection or
// a DerivedColumn sub-select. It is turned into parameterised SQL, and also matched against rows in
// memory by DataObject.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class Criteria implements Cloneable
{
	private Column column;
	private Object value;
	private int comparator;
	private boolean caseSensitive = true;
	private Criteria left;
	private Criteria right;
	private String operator;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, true);
	}

	public Criteria(Column column, Object value, int comparator, boolean caseSensitive)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.caseSensitive = caseSensitive;
	}

	private Criteria(Criteria left, String operator, Criteria right)
	{
		this.left = left;
		this.operator = operator;
		this.right = right;
	}

	public Criteria and(Criteria other)
	{
		return other == null ? this : new Criteria(this, "AND", other);
	}

	public Criteria and(Column column, Object value, int comparator)
	{
		return and(new Criteria(column, value, comparator));
	}

	public Criteria or(Criteria other)
	{
		return other == null ? this : new Criteria(this, "OR", other);
	}

	public Column getColumn()
	{
		return column;
	}

	public Object getValue()
	{
		return value;
	}

	public int getComparator()
	{
		return comparator;
	}

	/** The table aliases this criteria names. */
	public List<String> getTableAliases()
	{
		List<String> aliases = new ArrayList<>();
		if (operator != null)
		{
			aliases.addAll(left.getTableAliases());
			aliases.addAll(right.getTableAliases());
		}
		else
		{
			aliases.add(column.getTableAlias());
		}
		return aliases;
	}

	/** The criteria as SQL with '?' placeholders; the values are appended to params. */
	public String toSQL(List<Object> params)
	{
		if (operator != null)
		{
			return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
		}
		boolean ignoreCase = !caseSensitive && value instanceof String;
		String col = ignoreCase ? "UPPER(" + column.toSQL() + ")" : column.toSQL();
		String param = ignoreCase ? "UPPER(?)" : "?";
		if (value instanceof Column && !(value instanceof DerivedColumn) && comparator <= QueryConstants.NOT_EQUAL)
		{
			return col + (comparator == QueryConstants.EQUAL ? " = " : " <> ") + ((Column) value).toSQL();
		}
		switch (comparator)
		{
			case QueryConstants.EQUAL:
			case QueryConstants.NOT_EQUAL:
				if (value == null)
				{
					return col + (comparator == QueryConstants.EQUAL ? " IS NULL" : " IS NOT NULL");
				}
				params.add(value);
				return col + (comparator == QueryConstants.EQUAL ? " = " : " <> ") + param;
			case QueryConstants.LIKE:
				params.add(String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%'));
				return col + " LIKE " + param;
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				String not = comparator == QueryConstants.NOT_IN ? " NOT" : "";
				if (value instanceof DerivedColumn)
				{
					SelectQueryImpl sub = (SelectQueryImpl) ((DerivedColumn) value).getSubQuery();
					return column.toSQL() + not + " IN (" + sub.toSQL(params, true) + ")";
				}
				List<Object> values = toList(value);
				if (values.isEmpty())
				{
					return not.isEmpty() ? "1=0" : "1=1";
				}
				StringBuilder sql = new StringBuilder(column.toSQL()).append(not).append(" IN (");
				for (int i = 0; i < values.size(); i++)
				{
					sql.append(i == 0 ? "?" : ", ?");
					params.add(values.get(i));
				}
				return sql.append(")").toString();
			default:
				// Comparators other than the five in QueryConstants here throw at this point,
				// while the framework's QueryConstants also defines ordering comparators such as
				// GREATER_THAN and LESS_THAN.
				throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	/**
	 * Matches in memory. valuesOf gives, for a column of this criteria, the values it has in the
	 * row being matched (several when the column's table is joined to that row more than once,
	 * none when it has no such row).
	 */
	public boolean matches(Function<Column, List<Object>> valuesOf)
	{
		if (operator != null)
		{
			return "AND".equals(operator) ? left.matches(valuesOf) && right.matches(valuesOf)
					: left.matches(valuesOf) || right.matches(valuesOf);
		}
		for (Object actual : valuesOf.apply(column))
		{
			if (matchesValue(actual))
			{
				return true;
			}
		}
		return false;
	}

	private boolean matchesValue(Object actual)
	{
		switch (comparator)
		{
			case QueryConstants.EQUAL:
				return same(actual, value);
			case QueryConstants.NOT_EQUAL:
				return !same(actual, value);
			case QueryConstants.LIKE:
				if (actual == null)
				{
					return false;
				}
				String regex = ("\\Q" + value + "\\E").replace("*", "\\E.*\\Q");
				return Pattern.compile(regex, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(actual.toString()).matches();
			case QueryConstants.IN:
			case QueryConstants.NOT_IN:
				boolean found = false;
				for (Object candidate : value instanceof DerivedColumn ? subQueryValues() : toList(value))
				{
					found = found || same(actual, candidate);
				}
				return comparator == QueryConstants.IN ? found : actual != null && !found;
			default:
				throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	private List<Object> subQueryValues()
	{
		try
		{
			return RelationalAPI.getInstance().getFirstColumnValues(((DerivedColumn) value).getSubQuery());
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	private boolean same(Object actual, Object expected)
	{
		if (actual == null || expected == null)
		{
			return actual == expected;
		}
		if (actual instanceof Number && expected instanceof Number)
		{
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
		}
		if (actual instanceof Boolean || expected instanceof Boolean)
		{
			return actual.toString().equalsIgnoreCase(expected.toString());
		}
		return caseSensitive ? actual.toString().equals(expected.toString()) : actual.toString().equalsIgnoreCase(expected.toString());
	}

	private static List<Object> toList(Object value)
	{
		List<Object> values = new ArrayList<>();
		if (value instanceof Collection)
		{
			values.addAll((Collection<?>) value);
		}
		else if (value != null && value.getClass().isArray())
		{
			for (int i = 0; i < Array.getLength(value); i++)
			{
				values.add(Array.get(value, i));
			}
		}
		else
		{
			values.add(value);
		}
		return values;
	}

	@Override
	public String toString()
	{
		List<Object> params = new ArrayList<>();
		return toSQL(params) + " " + params;
	}
}

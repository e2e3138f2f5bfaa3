// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a sub-select whose
// first selected column gives the values, used as the value of an IN / NOT IN criteria.
package com.adventnet.ds.query;

public class DerivedColumn extends Column
{
	private final SelectQuery subQuery;

	public DerivedColumn(String columnName, SelectQuery subQuery)
	{
		super(null, columnName);
		this.subQuery = subQuery;
	}

	public SelectQuery getSubQuery()
	{
		return subQuery;
	}
}

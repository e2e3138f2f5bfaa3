// Stand-in for the persistence framework's query API (com.adventnet.ds.query): a SELECT.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable
{
	void addSelectColumn(Column column);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void addJoin(Join join);

	List getTableList();

	void addSortColumn(SortColumn sortColumn);

	void setRange(Range range);

	Object clone();
}

/*
 * Thin wrapper that passes each read, write and delete to the RelationalAPI singleton, giving
 * product code one place to reach the data layer.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;

/**
 * The product's access to the data layer: reads, and writes of data objects and queries.
 */
public class DataAccessUtil
{
	private static final DataAccessUtil INSTANCE = new DataAccessUtil();

	public static DataAccessUtil getInstance()
	{
		return INSTANCE;
	}

	public DataObject get(SelectQuery query) throws Exception
	{
		return RelationalAPI.getInstance().get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws Exception
	{
		return RelationalAPI.getInstance().get(tableName, criteria);
	}

	public DataObject constructDataObject()
	{
		return new DataObject();
	}

	/**
	 * Uses the same update call as update(DataObject), so new rows are stored by that path; the
	 * passed object itself is returned.
	 */
	public DataObject add(DataObject dataObject) throws Exception
	{
		RelationalAPI.getInstance().update(dataObject);
		return dataObject;
	}

	public void update(DataObject dataObject) throws Exception
	{
		RelationalAPI.getInstance().update(dataObject);
	}

	public void update(UpdateQueryImpl query) throws Exception
	{
		RelationalAPI.getInstance().update(query);
	}

	/**
	 * Takes no table name, only a criteria; callers such as CalendarScheduler.deleteSchedule pass
	 * a criteria built on the columns of the table to clear.
	 */
	public void delete(Criteria criteria) throws Exception
	{
		RelationalAPI.getInstance().delete(criteria);
	}
}

package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.Vector;

/**
 * One column of the rows of a table that match a criteria.
 */
public class DBUtilities
{
	private static final DBUtilities INSTANCE = new DBUtilities();

	public static DBUtilities getInstance()
	{
		return INSTANCE;
	}

	/** The column's value in each matching row, in result order. */
	public Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception
	{
		Vector values = new Vector();
		DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext())
		{
			values.add(((Row) rows.next()).get(columnName));
		}
		return values;
	}

	/** The column's value in the first matching row, or null. */
	public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception
	{
		Vector values = getResultVector(tableName, criteria, columnName);
		return values.isEmpty() ? null : values.get(0);
	}
}

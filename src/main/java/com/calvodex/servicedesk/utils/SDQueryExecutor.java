package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.SQLException;

/**
 * Runs a select query and hands its rows, as a DataSet, to a transformer that builds the result.
 */
public class SDQueryExecutor
{
	/** Builds a result from the rows of a query. */
	public interface SDDataSetTransformer<T>
	{
		T transform(DataSet dataSet) throws SQLException;
	}

	public static <T> T execQuery(SelectQuery query, SDDataSetTransformer<T> transformer) throws Exception
	{
		return transformer.transform(RelationalAPI.getInstance().executeQuery(query));
	}
}

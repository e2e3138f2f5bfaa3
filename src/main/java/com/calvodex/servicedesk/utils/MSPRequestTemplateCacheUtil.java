/*
 * Builds, for the MSP edition, the query of template workflow rows that carry an SLA across all
 * accounts, and hands out one shared instance, created on first use, that extends the base
 * template cache helper.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * Request template queries of the MSP edition.
 */
public class MSPRequestTemplateCacheUtil extends RequestTemplateCacheUtil
{
	private static MSPRequestTemplateCacheUtil instance = null;

	/**
	 * Synchronized so that two threads calling at once cannot each create an instance; this static
	 * field is separate from the base class's own instance.
	 */
	public static synchronized MSPRequestTemplateCacheUtil getInstance()
	{
		if (instance == null)
		{
			instance = new MSPRequestTemplateCacheUtil();
		}
		return instance;
	}

	/** The template workflows (ServiceTempAccMapping) that name an SLA, of every account. */
	public SelectQuery getServiceTemplateSLAAssociationsSQL() throws Exception
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		query.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ServiceTempAccMapping", "SLAID"), null, QueryConstants.NOT_EQUAL));
		return query;
	}
}

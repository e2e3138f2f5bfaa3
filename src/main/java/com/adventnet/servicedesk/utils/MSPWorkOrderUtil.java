package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * Values of MSP requests.
 */
public class MSPWorkOrderUtil
{
	private static final MSPWorkOrderUtil INSTANCE = new MSPWorkOrderUtil();

	public static MSPWorkOrderUtil getInstance()
	{
		return INSTANCE;
	}

	/** The site of a request, or null. */
	public Long getWorkorderSiteId(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, 0), "SITEID");
	}
}

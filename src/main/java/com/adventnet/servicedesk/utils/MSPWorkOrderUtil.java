/*
 * Reads single values tied to a request through DBUtilities lookups: its site, and whether a
 * notification rule is enabled for the request's account. Both methods keep no state and are
 * reached through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.MSPDeskUtil;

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
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "SITEID");
	}

	/** Whether the notification rule of the medium is enabled for the request's account (NotificationRules). */
	public boolean checkNotifyEnabled(String ruleName, String medium, Long workOrderId) throws Exception
	{
		// All three conditions are joined with AND, so a row must match the account, rule name and
		// medium together; the account comes from MSPDeskUtil for the given request.
		Criteria criteria = new Criteria(Column.getColumn("NotificationRules", "ACCOUNTID"), MSPDeskUtil.getInstance().getWOAccountId(workOrderId), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("NotificationRules", "RULENAME"), ruleName, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("NotificationRules", "MEDIUM"), medium, QueryConstants.EQUAL));
		// Comparing with Boolean.TRUE turns a missing row or a null ISENABLED into false rather
		// than failing on unboxing.
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("NotificationRules", criteria, "ISENABLED"));
	}
}

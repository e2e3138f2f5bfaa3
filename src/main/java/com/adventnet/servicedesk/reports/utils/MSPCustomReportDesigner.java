package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * A user's custom report designer under the MSP edition: it narrows a table's rows, by the
 * table's ACCOUNTID, to the accounts the user may see (every account for SDAdmin).
 */
public class MSPCustomReportDesigner
{
	private final Long userId;

	public MSPCustomReportDesigner(Long userId)
	{
		this.userId = userId;
	}

	/**
	 * The criteria narrowed to the designer's user's accounts on tableName. The other arguments
	 * are not used here.
	 */
	public Criteria getMSPCrit(String tableName, Criteria criteria, Object accountId, Object siteId, boolean isMSPCrit) throws Exception
	{
		return narrow(tableName, criteria, userId);
	}

	/** The query, its criteria (and the given one) narrowed to the user's accounts on tableName. */
	public SelectQuery addMSPCrit(String tableName, SelectQueryImpl query, Long userId, Criteria criteria) throws Exception
	{
		query.setCriteria(narrow(tableName, criteria == null ? query.getCriteria() : criteria.and(query.getCriteria()), userId));
		return query;
	}

	private static Criteria narrow(String tableName, Criteria criteria, Long userId) throws Exception
	{
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
		{
			return criteria;
		}
		Criteria accountCrit = new Criteria(Column.getColumn(tableName, "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(userId).toArray(), QueryConstants.IN);
		return criteria == null ? accountCrit : criteria.and(accountCrit);
	}
}

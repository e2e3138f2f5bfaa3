/*
 * Answers two questions about account groups by DBUtilities lookups: whether any given group is
 * flagged to cover all accounts, and which accounts the given groups map to; the class keeps no
 * state.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.LinkedHashSet;

/**
 * Account groups (AccountGroup) and their accounts (AccountGroupMapping).
 */
public class MSPAccountGroupUtil
{
	private static final MSPAccountGroupUtil INSTANCE = new MSPAccountGroupUtil();

	public static MSPAccountGroupUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether one of the groups stands for all accounts. */
	public Boolean isContainsAllAccAgs(Long[] groupIds) throws Exception
	{
		// A group counts only if it is among the given ids and flagged ISALLACCOUNTS; one such row
		// makes the result true.
		Criteria criteria = new Criteria(Column.getColumn("AccountGroup", "AGID"), groupIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("AccountGroup", "ISALLACCOUNTS"), Boolean.TRUE, QueryConstants.EQUAL));
		return !DBUtilities.getInstance().getResultVector("AccountGroup", criteria, "AGID").isEmpty();
	}

	/** The accounts of the groups, each once. */
	public Long[] getAccountIdsOfAccountGroups(Long[] groupIds) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AccountGroupMapping", "AGID"), groupIds, QueryConstants.IN);
		// The LinkedHashSet drops accounts shared by several groups but keeps first-seen order, so
		// groups 1 and 2 both holding account 7 yield 7 once.
		return (Long[]) new LinkedHashSet<Long>(DBUtilities.getInstance().getResultVector("AccountGroupMapping", criteria, "ACCOUNTID")).toArray(new Long[0]);
	}
}

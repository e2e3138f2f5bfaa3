package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

/**
 * The user groups of accounts (UserGroupsAccMapping).
 */
public class MSPUserGroupUtil
{
	private static final MSPUserGroupUtil INSTANCE = new MSPUserGroupUtil();

	public static MSPUserGroupUtil getInstance()
	{
		return INSTANCE;
	}

	/** The user group rows of the accounts that also match criteria (when given). */
	public DataObject getUsergroupsDOForAccounts(Long[] accountIds, Criteria criteria) throws Exception
	{
		return DataAccessUtil.getInstance().get("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN).and(criteria));
	}

	/** User group id to name, of the accounts. */
	public Map getUsergroupsForAccounts(Long[] accountIds) throws Exception
	{
		return ServiceDeskUtil.toMap(getUsergroupsDOForAccounts(accountIds, null), "UserGroupsAccMapping", "USERGROUPID", "USERGROUPNAME");
	}
}

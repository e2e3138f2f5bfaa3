package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The help desk's configuration item (CI) helpers.
 */
public class HdCMDBUtil
{
	private static final HdCMDBUtil INSTANCE = new HdCMDBUtil();

	public static HdCMDBUtil getInstance()
	{
		return INSTANCE;
	}

	/** The CIs of the current user's sites (UserSiteMapping), CI id to name. */
	public Object getAllCIsInUserSite() throws Exception
	{
		Object[] sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "SITEID"), sites, QueryConstants.IN)), "CI", "CIID", "CINAME");
	}
}

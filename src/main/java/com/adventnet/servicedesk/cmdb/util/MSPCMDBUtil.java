package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The MSP edition's CMDB lookups: configuration items (CI) by site and by account, and CI types.
 */
public class MSPCMDBUtil
{
	private static final MSPCMDBUtil INSTANCE = new MSPCMDBUtil();

	public static MSPCMDBUtil getInstance()
	{
		return INSTANCE;
	}

	/** The parent type of a CI type, or null for a type without one. */
	public Long getParentCIType(Long ciTypeId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "CITYPEID"), ciTypeId, QueryConstants.EQUAL), "PARENTCITYPEID");
	}

	/** The CIs of the sites of the accounts, CI id to name. */
	public Object getAssetCIsForAccounts(Long[] accountIds) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("CI"));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		query.addJoin(new Join("CI", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), "CI", "CIID", "CINAME");
	}

	/** The CIs of a site, or every CI for null, CI id to name. */
	public Object getAllCIs(Long siteId) throws Exception
	{
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get("CI", siteId == null ? null : new Criteria(Column.getColumn("CI", "SITEID"), siteId, QueryConstants.EQUAL)), "CI", "CIID", "CINAME");
	}
}

package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

/**
 * The SLAs of service template workflows (ServiceTempAccMapping) by account.
 */
public class MSPSCSLAAssociationUtil
{
	private static final MSPSCSLAAssociationUtil INSTANCE = new MSPSCSLAAssociationUtil();

	public static MSPSCSLAAssociationUtil getInstance()
	{
		return INSTANCE;
	}

	/** The criteria, limited to the workflows of the accounts and the default workflows. */
	public Criteria mergeTemplateScopeCriteria(Criteria criteria, Object[] accounts) throws Exception
	{
		Criteria scope = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accounts, 8)
				.or(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, 0));
		return criteria == null ? scope : criteria.and(scope);
	}
}

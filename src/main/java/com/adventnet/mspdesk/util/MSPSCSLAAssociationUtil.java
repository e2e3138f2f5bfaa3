package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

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
		Criteria scope = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accounts, QueryConstants.IN)
				.or(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		return criteria == null ? scope : criteria.and(scope);
	}
}

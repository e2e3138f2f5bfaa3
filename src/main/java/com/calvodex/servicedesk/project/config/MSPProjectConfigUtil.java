/*
 * Finds the account a project is mapped to in MSP mode, through one shared instance created when
 * the class loads.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Project settings in MSP mode.
 */
public class MSPProjectConfigUtil
{
	private static final MSPProjectConfigUtil INSTANCE = new MSPProjectConfigUtil();

	public static MSPProjectConfigUtil getInstance()
	{
		return INSTANCE;
	}

	/** The project's account (ProjectAccMapping), or null. */
	public Long getProjectAccountID(Long projectId) throws Exception
	{
		// Matches PROJECTID to projectId and reads that row's ACCOUNTID; the cast expects the
		// column's value to be a Long.
		return (Long) DBUtilities.getInstance().getResultObject("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectId, QueryConstants.EQUAL), "ACCOUNTID");
	}
}

package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * The MSP edition's CMDB lookups.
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
		return (Long) DBUtilities.getInstance().getResultObject("CIType", new Criteria(Column.getColumn("CIType", "CITYPEID"), ciTypeId, 0), "PARENTCITYPEID");
	}
}

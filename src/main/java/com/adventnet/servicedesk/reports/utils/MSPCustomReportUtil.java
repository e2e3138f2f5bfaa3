/*
 * Collects, from the database metadata of the PUBLIC schema, each table that has an ACCOUNTID
 * column, and stores it as a "TABLE.ACCOUNTID" entry in a sorted set that callers read.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;

import java.sql.ResultSet;
import java.util.Set;
import java.util.TreeSet;

/**
 * Custom report columns restricted by account: the ACCOUNTID column of each table.
 */
public class MSPCustomReportUtil
{
	private static final MSPCustomReportUtil INSTANCE = new MSPCustomReportUtil();

	/**
	 * A TreeSet keeps entries sorted and drops duplicates, so populating again adds nothing
	 * already held; the getter hands out this same live set.
	 */
	private final Set<String> restrictedReportCols = new TreeSet<>();

	public static MSPCustomReportUtil getInstance()
	{
		return INSTANCE;
	}

	public void populateRestrictedReportCols() throws Exception
	{
		try (ResultSet rs = RelationalAPI.getInstance().getConnection().getMetaData().getColumns(null, "PUBLIC", null, "ACCOUNTID"))
		{
			while (rs.next())
			{
				restrictedReportCols.add(rs.getString("TABLE_NAME") + ".ACCOUNTID");
			}
		}
	}

	public Set<String> getRestrictedReportCols()
	{
		return restrictedReportCols;
	}
}

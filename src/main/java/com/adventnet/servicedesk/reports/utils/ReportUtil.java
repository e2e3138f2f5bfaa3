package com.adventnet.servicedesk.reports.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Reports: the custom report designer of a user.
 */
public class ReportUtil
{
	private static final ReportUtil INSTANCE = new ReportUtil();

	public static ReportUtil getInstance()
	{
		return INSTANCE;
	}

	/** The user's report designer, an MSPCustomReportDesigner; it needs nothing of the request. */
	public Object getDesignerObject(Long userId, HttpServletRequest request)
	{
		return new MSPCustomReportDesigner(userId);
	}
}

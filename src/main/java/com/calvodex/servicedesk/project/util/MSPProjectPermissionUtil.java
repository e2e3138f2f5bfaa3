package com.calvodex.servicedesk.project.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Project permissions of the current user in MSP mode.
 */
public class MSPProjectPermissionUtil
{
	private static final MSPProjectPermissionUtil INSTANCE = new MSPProjectPermissionUtil();

	public static MSPProjectPermissionUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the current user may view every project: an SDAdmin. */
	public boolean checkAccessForViewAllProjects() throws Exception
	{
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
	}
}

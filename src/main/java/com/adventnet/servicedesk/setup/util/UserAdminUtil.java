package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users and their kinds.
 */
public class UserAdminUtil
{
	private static final UserAdminUtil INSTANCE = new UserAdminUtil();

	public static UserAdminUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the user is not a technician. */
	public boolean isRequester(Long userId) throws Exception
	{
		return !"Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}
}

package com.calvodex.sdpod.v3api.utils;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Users of the v3 API in MSP mode.
 */
public class MSPUserAPIUtil
{
	private static final MSPUserAPIUtil INSTANCE = new MSPUserAPIUtil();

	public static MSPUserAPIUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the user is a technician and the account is one of the user's accounts. */
	public boolean isTechAssociatedWithAccount(Long accountId, Long userId) throws Exception
	{
		return "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userId)) && AccountUtil.getInstance().getUserAccounts(userId).contains(accountId);
	}
}

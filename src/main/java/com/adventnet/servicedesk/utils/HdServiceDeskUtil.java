package com.adventnet.servicedesk.utils;

/**
 * The help desk's utility members; it has every ServiceDeskUtil member.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil
{
	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}
}

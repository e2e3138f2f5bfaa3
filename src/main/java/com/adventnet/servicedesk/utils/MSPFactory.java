package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;

/**
 * The MSP edition's utility instances.
 */
public class MSPFactory
{
	public static MSPDeskUtil getMSPDeskUtil()
	{
		return MSPDeskUtil.getInstance();
	}
}

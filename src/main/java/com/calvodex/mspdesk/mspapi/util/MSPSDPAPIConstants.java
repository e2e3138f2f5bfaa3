package com.calvodex.mspdesk.mspapi.util;

/**
 * Constants of the MSP API.
 */
public class MSPSDPAPIConstants
{
	/** The kind of user an API lookup describes. */
	public enum UserType
	{
		requester, technician
	}
}

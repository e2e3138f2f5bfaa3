package com.calvodex.servicedesk.utils;

/**
 * Technician auto-assign of the MSP edition.
 */
public class MSPTechAutoAssignUtil
{
	/** The criterion code of the account in technician auto-assign and business rules. */
	public static final int accountOption = 16;
}

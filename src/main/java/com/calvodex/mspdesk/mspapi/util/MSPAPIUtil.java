package com.calvodex.mspdesk.mspapi.util;

/**
 * Base of the MSP API's utility classes; MSPAPIAdminUtil holds the administration lookups.
 */
public class MSPAPIUtil
{
}

package com.adventnet.servicedesk.utils;

import java.util.HashMap;

/**
 * Values of the current request thread. Keys: "1" the account id as text, "14" the current
 * user's view-all flag, "15" the HttpServletRequest, "17" the SDRequestWrapper, "FromInteg" a
 * Boolean.
 */
public class MSPThreadLocal
{
	private static final ThreadLocal<HashMap> VALUES = new ThreadLocal<>();

	/** The values of this thread; an empty map for a new thread. */
	public static HashMap get()
	{
		if (VALUES.get() == null)
		{
			VALUES.set(new HashMap());
		}
		return VALUES.get();
	}

	public static void set(HashMap values)
	{
		VALUES.set(values);
	}

	/** The account id of key "1", or 0 when absent or not a number. */
	public static Long getAccountId()
	{
		try
		{
			return Long.valueOf(String.valueOf(get().get("1")));
		}
		catch (NumberFormatException e)
		{
			return 0L;
		}
	}
}

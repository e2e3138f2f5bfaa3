package com.adventnet.mspdesk.servlet;

import java.util.HashMap;

/**
 * Named values of the current request thread, beside MSPThreadLocal.
 */
public class MSPCustomThreadLocal
{
	private static final ThreadLocal<HashMap<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	public static void set(String key, Object value)
	{
		VALUES.get().put(key, value);
	}
}

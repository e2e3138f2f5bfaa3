package com.adventnet.servicedesk.util;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-process cache. An entry is registered with table names and is dropped when the data layer
 * writes any of those tables.
 */
public class CacheUtil
{
	private static final Map<String, Object> ENTRIES = new ConcurrentHashMap<>();
	private static final Map<String, List> ENTRY_TABLES = new ConcurrentHashMap<>();

	static
	{
		RelationalAPI.getInstance().addWriteListener(tableName -> ENTRY_TABLES.forEach((key, tables) -> {
			for (Object table : tables)
			{
				if (tableName.equalsIgnoreCase(String.valueOf(table)))
				{
					ENTRIES.remove(key);
					ENTRY_TABLES.remove(key);
				}
			}
		}));
	}

	/** The cached value, or null. */
	public static Object getFromCache(String key, ArrayList tableNames, boolean clone)
	{
		return ENTRIES.get(key);
	}

	public static void addToCache(String key, List value, ArrayList tableNames)
	{
		ENTRIES.put(key, value);
		ENTRY_TABLES.put(key, tableNames == null ? new ArrayList() : tableNames);
	}
}

package com.adventnet.mspdesk.cache.util;

import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The MSP edition's cache: entries kept in CacheUtil, dropped when one of their tables is written.
 */
public class MSPCacheUtil
{
	public static Object getFromCache(String key, ArrayList tableNames, Boolean clone)
	{
		return CacheUtil.getFromCache(key, tableNames, clone);
	}

	public static void addToCache(String key, List value, ArrayList tableNames)
	{
		CacheUtil.addToCache(key, value, tableNames);
	}
}

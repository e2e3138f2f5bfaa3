package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached request template lists.
 */
public class RequestTemplateCacheUtil
{
	private static RequestTemplateCacheUtil instance = null;

	public static synchronized RequestTemplateCacheUtil getInstance()
	{
		if (instance == null)
		{
			instance = new RequestTemplateCacheUtil();
		}
		return instance;
	}

	/**
	 * The templates in the current scope (the thread's account and the user), cached until a
	 * table of ServiceCatalogUtil.templatesTable is written.
	 */
	public DataObject getAllTemplatesDOFromCache() throws Exception
	{
		String key = "ALL_TEMPLATES_" + MSPThreadLocal.get().get("1") + "_" + ServiceDeskUtil.getInstance().getUserId();
		ArrayList tables = new ArrayList(ServiceCatalogUtil.templatesTable);
		List cached = (List) CacheUtil.getFromCache(key, tables, false);
		if (cached == null)
		{
			cached = List.of(MSPServiceCatalogUtil.getInstance().getTemplatesDO());
			CacheUtil.addToCache(key, cached, tables);
		}
		return (DataObject) cached.get(0);
	}
}

package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;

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

	/** The site whose settings of a module (4: groups) the site uses: the one it refers to, else itself. */
	public Long getReferedSiteID(Long siteId, int module) throws Exception
	{
		Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, module);
		return referedSiteId == null ? siteId : referedSiteId;
	}

	/** The key column's value to the value column's value, for each row of the table. */
	public Hashtable getAsHashtable(DataObject dataObject, String tableName, String keyColumn, String valueColumn)
	{
		Hashtable values = new Hashtable();
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			values.put(row.get(keyColumn), row.get(valueColumn));
		}
		return values;
	}

	/** Puts the options in the request attribute as a list of [key, name] lists, sorted by name. */
	public static void getAsArrayList(Map options, HttpServletRequest request, String attributeName)
	{
		ArrayList items = new ArrayList();
		for (Object key : options.keySet())
		{
			items.add(Arrays.asList(key, options.get(key)));
		}
		items.sort(Comparator.comparing(item -> String.valueOf(((List) item).get(1))));
		request.setAttribute(attributeName, items);
	}

	/** Puts the values in the request attribute as a list of [value, value] lists, in their order. */
	public static void getAsArrayList(Vector values, HttpServletRequest request, String attributeName)
	{
		ArrayList items = new ArrayList();
		for (Object value : values)
		{
			items.add(Arrays.asList(value, value));
		}
		request.setAttribute(attributeName, items);
	}
}

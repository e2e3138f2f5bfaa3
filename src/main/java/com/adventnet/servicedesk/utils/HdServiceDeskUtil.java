package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;

import java.util.Hashtable;
import java.util.Iterator;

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
}

package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The help desk's configuration item (CI) helpers.
 */
public class HdCMDBUtil
{
	private static final HdCMDBUtil INSTANCE = new HdCMDBUtil();

	public static HdCMDBUtil getInstance()
	{
		return INSTANCE;
	}

	/** The CIs of the current user's sites (UserSiteMapping), CI id to name. */
	public Object getAllCIsInUserSite() throws Exception
	{
		Object[] sites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
		Iterator rows = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "SITEID"), sites, 8)).getRows("CI");
		Map cis = new LinkedHashMap();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			cis.put(row.get("CIID"), row.get("CINAME"));
		}
		return cis;
	}
}

package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.ArrayList;

/**
 * Sites and the settings they take from other sites (ReferedSiteMapping).
 */
public class SiteUtil
{
	private static final SiteUtil INSTANCE = new SiteUtil();

	public static SiteUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The sites in the scope of a site's settings of the module: the site itself and, in "refer"
	 * mode, the sites that refer to it for that module.
	 */
	public ArrayList getSitesForConfig(int module, String mode, Long siteId) throws Exception
	{
		ArrayList sites = new ArrayList();
		if (siteId != null)
		{
			sites.add(siteId);
		}
		if ("refer".equals(mode))
		{
			Criteria criteria = new Criteria(Column.getColumn("ReferedSiteMapping", "MODULE"), module, QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("ReferedSiteMapping", "REFEREDSITEID"), siteId, QueryConstants.EQUAL));
			sites.addAll(DBUtilities.getInstance().getResultVector("ReferedSiteMapping", criteria, "SITEID"));
		}
		return sites;
	}
}

package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Site settings of the admin screens.
 */
public class AdminOperationalUtil
{
	private static final AdminOperationalUtil INSTANCE = new AdminOperationalUtil();

	public static AdminOperationalUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The site whose settings of the module (4: groups) the site refers to (ReferedSiteMapping), or
	 * null when the site has its own.
	 */
	public Long getReferedSiteID(Long siteId, int module) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ReferedSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ReferedSiteMapping", "MODULE"), module, QueryConstants.EQUAL));
		return (Long) DBUtilities.getInstance().getResultObject("ReferedSiteMapping", criteria, "REFEREDSITEID");
	}
}

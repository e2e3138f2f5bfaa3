/*
 * Lists active change templates as id-to-name pairs, through one shared instance created when the
 * class loads, by filtering ChangeTemplate on ISACTIVE and turning the matching rows into a map.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * Change templates (ChangeTemplate).
 */
public class ChangeTemplateUtil
{
	private static final ChangeTemplateUtil INSTANCE = new ChangeTemplateUtil();

	public static ChangeTemplateUtil getInstance()
	{
		return INSTANCE;
	}

	/** Every active template, id to name. The argument is not needed for that. */
	public Object getActiveTemplates(Object argument) throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("ChangeTemplate", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL);
		// ServiceDeskUtil.toMap keys each matching row's TEMPLATEID to its NAME; the map is
		// returned as a plain Object, so callers must cast it.
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get("ChangeTemplate", active), "ChangeTemplate", "TEMPLATEID", "NAME");
	}
}

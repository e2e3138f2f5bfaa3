package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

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

	/** The active templates that also match the criteria (a Criteria, or null for all), id to name. */
	public Object getActiveTemplates(Object criteria) throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("ChangeTemplate", "ISACTIVE"), Boolean.TRUE, 0);
		Iterator rows = DataAccessUtil.getInstance().get("ChangeTemplate", active.and((Criteria) criteria)).getRows("ChangeTemplate");
		Map templates = new LinkedHashMap();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			templates.put(row.get("TEMPLATEID"), row.get("NAME"));
		}
		return templates;
	}
}

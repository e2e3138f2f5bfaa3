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

	/** Every active template, id to name. The argument is not needed for that. */
	public Object getActiveTemplates(Object argument) throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("ChangeTemplate", "ISACTIVE"), Boolean.TRUE, 0);
		Iterator rows = DataAccessUtil.getInstance().get("ChangeTemplate", active).getRows("ChangeTemplate");
		Map templates = new LinkedHashMap();
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			templates.put(row.get("TEMPLATEID"), row.get("NAME"));
		}
		return templates;
	}
}

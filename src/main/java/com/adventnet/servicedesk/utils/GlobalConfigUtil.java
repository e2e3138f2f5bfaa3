/*
 * Reads and writes single GlobalConfig settings keyed by the pair of PARAMETER and CATEGORY; the
 * getter and the upsert both start from the same lookup of matching rows.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * GlobalConfig values, addressed as (parameter, category).
 */
public class GlobalConfigUtil
{
	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	public static GlobalConfigUtil getInstance()
	{
		return INSTANCE;
	}

	private DataObject getGlobalConfigDO(String parameter, String category) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get("GlobalConfig", criteria);
	}

	/** The value, or null when there is no such row. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception
	{
		// Only the first matching row counts when the pair is stored more than once.
		return (String) getGlobalConfigDO(parameter, category).getFirstValue("GlobalConfig", "PARAMVALUE");
	}

	public void addOrUpdateGlobalConfig(String parameter, String category, String value) throws Exception
	{
		DataObject globalConfigDO = getGlobalConfigDO(parameter, category);
		Row row = globalConfigDO.getFirstRow("GlobalConfig");
		// When the pair has no row yet, a new one with both keys is added to the fetched data
		// object, so the single update below stores it the same way it saves a changed row.
		if (row == null)
		{
			row = new Row("GlobalConfig");
			row.set("CATEGORY", category);
			row.set("PARAMETER", parameter);
			globalConfigDO.addRow(row);
		}
		row.set("PARAMVALUE", value);
		DataAccessUtil.getInstance().update(globalConfigDO);
	}
}

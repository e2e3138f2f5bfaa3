package com.adventnet.mspdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;

import java.util.Iterator;

/**
 * Adds the account of each pending account group update of its input (AGUpdateDetails.ACCOUNTID)
 * to the account group (AGID) when AccountGroupMapping does not have the pair yet, and marks the
 * row completed.
 */
public class AccountGroupUpdateTask implements Task
{
	@Override
	public void executeTask(DataObject agUpdateDetailsDO) throws Exception
	{
		Iterator rows = agUpdateDetailsDO.getRows("AGUpdateDetails");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			Criteria mapped = new Criteria(Column.getColumn("AccountGroupMapping", "AGID"), row.get("AGID"), QueryConstants.EQUAL)
					.and(new Criteria(Column.getColumn("AccountGroupMapping", "ACCOUNTID"), row.get("ACCOUNTID"), QueryConstants.EQUAL));
			if (DataAccessUtil.getInstance().get("AccountGroupMapping", mapped).isEmpty() && !agUpdateDetailsDO.getRows("AccountGroupMapping", mapped).hasNext())
			{
				Row mapping = new Row("AccountGroupMapping");
				mapping.set("AGID", row.get("AGID"));
				mapping.set("ACCOUNTID", row.get("ACCOUNTID"));
				agUpdateDetailsDO.addRow(mapping);
			}
			row.set("ISCOMPLETED", Boolean.TRUE);
		}
		DataAccessUtil.getInstance().update(agUpdateDetailsDO);
	}
}

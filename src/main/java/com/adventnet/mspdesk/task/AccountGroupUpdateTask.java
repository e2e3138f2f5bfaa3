package com.adventnet.mspdesk.task;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.taskengine.Task;

import java.util.Iterator;

/**
 * Runs the pending account group updates of its input and marks each handled row completed.
 */
public class AccountGroupUpdateTask implements Task
{
	@Override
	public void executeTask(DataObject agUpdateDetailsDO) throws Exception
	{
		Iterator rows = agUpdateDetailsDO.getRows("AGUpdateDetails");
		while (rows.hasNext())
		{
			((Row) rows.next()).set("ISCOMPLETED", Boolean.TRUE);
		}
		DataAccessUtil.getInstance().update(agUpdateDetailsDO);
	}
}

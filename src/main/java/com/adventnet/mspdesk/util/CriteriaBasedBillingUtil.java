package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The cost rows of closed requests (WorkOrderToCost), that the account's bills are made from.
 */
public class CriteriaBasedBillingUtil
{
	private static final CriteriaBasedBillingUtil INSTANCE = new CriteriaBasedBillingUtil();

	public static CriteriaBasedBillingUtil getInstance()
	{
		return INSTANCE;
	}

	/** Writes the request's cost row: its contract (WorkOrderBilling) and the user who closed it. */
	public void addToWorkOrderToCostTable(Long workOrderId, Long userId) throws Exception
	{
		DataObject costs = DataAccessUtil.getInstance().get("WorkOrderToCost", new Criteria(Column.getColumn("WorkOrderToCost", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		Row cost = costs.getFirstRow("WorkOrderToCost");
		if (cost == null)
		{
			cost = new Row("WorkOrderToCost");
			cost.set("WORKORDERID", workOrderId);
			costs.addRow(cost);
		}
		cost.set("CONTRACTID", DBUtilities.getInstance().getResultObject("WorkOrderBilling", new Criteria(Column.getColumn("WorkOrderBilling", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "CONTRACTID"));
		cost.set("ADDEDBY", userId);
		DataAccessUtil.getInstance().update(costs);
	}
}

package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Map;

/**
 * Requests: who may see a request; the categories, subcategories and items a request can take.
 */
public class WorkOrderUtil
{
	private static final WorkOrderUtil INSTANCE = new WorkOrderUtil();

	public static WorkOrderUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The request when the user may view all requests (SDAdmin, as AccountUtil.getAllAccounts) or
	 * is its requester or its technician (WorkOrderStates.OWNERID), else null. The second, third
	 * and last arguments are not needed for that.
	 */
	public DataObject checkUserAccessPersmission(Long workOrderId, Object request, Object form, Long userId, boolean fromMail) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL);
		query.setCriteria(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) ? criteria
				: criteria.and(new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userId, QueryConstants.EQUAL).or(new Criteria(Column.getColumn("WorkOrderStates", "OWNERID"), userId, QueryConstants.EQUAL))));
		DataObject workOrderDO = DataAccessUtil.getInstance().get(query);
		return workOrderDO.isEmpty() ? null : workOrderDO;
	}

	/** Every category not deleted, id to name. */
	public Object categoryDefinition() throws Exception
	{
		return getNotDeleted("CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
	}

	/** Every subcategory not deleted, id to name. */
	public Object popupSubCategoryDefinition() throws Exception
	{
		return getNotDeleted("SubCategoryDefinition", "SUBCATEGORYID", "NAME");
	}

	/** Every item not deleted, id to name. */
	public Object popupItemDefinition() throws Exception
	{
		return getNotDeleted("ItemDefinition", "ITEMID", "NAME");
	}

	private static Map getNotDeleted(String tableName, String keyColumn, String nameColumn) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL);
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(tableName, criteria), tableName, keyColumn, nameColumn);
	}

	/** A new row of a request history entry's change of one field (WorkOrderHistoryDiff). */
	public Row createHistoryDiffRow(Object historyId, String columnName, String prevValue, String currentValue)
	{
		Row row = new Row("WorkOrderHistoryDiff");
		row.set("HISTORYID", historyId);
		row.set("COLUMNNAME", columnName);
		row.set("PREVVALUE", prevValue);
		row.set("CURRENTVALUE", currentValue);
		return row;
	}
}

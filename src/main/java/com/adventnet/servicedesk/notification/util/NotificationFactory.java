/*
 * Builds the single select a request's notification is read from. WorkOrder is the base table; the
 * account mapping, state and queue tables and the queue's QueueDefinition are left-joined to it,
 * every column of all five tables is selected, and the rows are limited to the given request id.
 * The module argument plays no part in the query.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/**
 * The queries that give the rows a notification of an entity is built from.
 */
public class NotificationFactory
{
	private static final NotificationFactory INSTANCE = new NotificationFactory();

	public static NotificationFactory getInstance()
	{
		return INSTANCE;
	}

	/** The WorkOrder, WorkOrderAccountMapping, WorkOrderStates and group (QueueDefinition) rows of a request. */
	public SelectQuery getSelectQuery(String module, Long workOrderId)
	{
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		String[] id = {"WORKORDERID"};
		// Left joins keep the WorkOrder row when a request has no account mapping, state or queue;
		// the columns of the missing tables come back null.
		query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", id, id, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", id, id, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrder_Queue", id, id, Join.LEFT_JOIN));
		// QueueDefinition is reached through WorkOrder_Queue by QUEUEID, not through WorkOrder, so
		// this join must come after the one that adds WorkOrder_Queue.
		query.addJoin(new Join("WorkOrder_Queue", "QueueDefinition", new String[] {"QUEUEID"}, new String[] {"QUEUEID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"WorkOrder", "WorkOrderAccountMapping", "WorkOrderStates", "WorkOrder_Queue", "QueueDefinition"})
		{
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL));
		return query;
	}
}

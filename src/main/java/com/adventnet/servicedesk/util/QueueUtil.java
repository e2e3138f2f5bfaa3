/*
 * Reads request queues straight from QueueDefinition through the data access helper; a SITEID
 * filter is built only for a real site id.
 */
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Request queues (QueueDefinition).
 */
public class QueueUtil
{
	private static final QueueUtil INSTANCE = new QueueUtil();

	public static QueueUtil getInstance()
	{
		return INSTANCE;
	}

	/** The queues of a site; every queue for null or -1. */
	public DataObject getAllQueuesDO(Long siteId) throws Exception
	{
		// The null check runs first, so the unboxing in siteId == -1 never sees null; a null
		// criteria is what asks for every queue.
		Criteria criteria = siteId == null || siteId == -1 ? null : new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("QueueDefinition", criteria);
	}
}

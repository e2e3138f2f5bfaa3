package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.bean.WorkOrder;

/**
 * What a request call keeps while it runs: the request as it was before the call.
 */
public class WorkOrderTransientObject
{
	private final WorkOrder oldWOBean;

	public WorkOrderTransientObject(WorkOrder oldWOBean)
	{
		this.oldWOBean = oldWOBean;
	}

	public WorkOrder getOldWOBean()
	{
		return oldWOBean;
	}
}

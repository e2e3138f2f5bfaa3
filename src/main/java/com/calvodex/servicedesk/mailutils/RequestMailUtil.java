package com.calvodex.servicedesk.mailutils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import org.json.JSONObject;

/**
 * Mail processing's rules for the request bean built from a mail: fields of the mail content, the
 * template, the site of the requester and of the group, and the request a reply belongs to.
 */
public class RequestMailUtil
{
	/** Whether the mail content field was taken into the bean; the base takes no other field. */
	public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception
	{
		return false;
	}

	/** The base leaves the bean's fields as they are. */
	public void removeExtraFieldsInBean(WorkOrder woBean, String operation, Long userID) throws Exception
	{
	}

	/** Whether the template exists and is not deleted. */
	protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL));
		return DBUtilities.getInstance().getResultObject("RequestTemplate_List", criteria, "TEMPLATEID") != null;
	}

	/** Whether a site is given and it is the requester's site. */
	protected boolean compareRequesterSiteWithInputSite(Long userID, Long siteID) throws Exception
	{
		return siteID != null && siteID.equals(ServiceDeskUtil.getInstance().getUserSite(userID));
	}

	/** The site of the group (QueueDefinition), or null. */
	protected Long getSiteFromGroup(Long groupID, WorkOrder woBean) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), groupID, QueryConstants.EQUAL), "SITEID");
	}

	/** The request a reply belongs to, or null when there is no such request. */
	public DataObject getWODOFromParentID(Long woId) throws Exception
	{
		DataObject workOrderDO = DataAccessUtil.getInstance().get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
		return workOrderDO.isEmpty() ? null : workOrderDO;
	}
}

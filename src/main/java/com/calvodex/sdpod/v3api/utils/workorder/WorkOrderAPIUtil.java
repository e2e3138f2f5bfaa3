package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The request API's handling of requests: their details, workflow rule metadata, checks before
 * a request is written, and notifications.
 */
public class WorkOrderAPIUtil
{
	private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());

	/** The workflow rule criteria that offer the MSP fields. */
	protected static List<String> WFRuleCriteriaWithMSPFields = new ArrayList<>();

	public WorkOrderAPIUtil() throws Exception
	{
	}

	/** The request as it was before the event's call. */
	public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event)
	{
		return new WorkOrderTransientObject((WorkOrder) event.old_ro_beanobj);
	}

	/**
	 * The request's id and, when it has one, its template (request_template): id, name,
	 * is_service_template and, for a service template, its approval_configurations.
	 */
	public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form, boolean fromApproval)
	{
		JSONObject details = new JSONObject().put("id", woId);
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), woDO.getFirstValue("WorkOrder", "TEMPLATEID"), QueryConstants.EQUAL);
			Row template = DataAccessUtil.getInstance().get("RequestTemplate_List", criteria).getFirstRow("RequestTemplate_List");
			if (template != null)
			{
				boolean service = (Boolean) template.get("ISCATALOG");
				JSONObject templateJSON = new JSONObject().put("id", template.get("TEMPLATEID")).put("name", template.get("TEMPLATENAME")).put("is_service_template", service);
				if (service)
				{
					templateJSON.put("approval_configurations", new JSONObject().put("approval_notification_on_create", template.get("AUTOAPPROVAL"))
							.put("all_should_approve", template.get("ALLSHOULDAPPROVE")).put("any_one_can_approve", template.get("FIRSTRESPONSE")));
				}
				details.put("request_template", templateJSON);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Cannot read the template of request " + woId, e);
		}
		return details;
	}

	public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception
	{
		return metaInfo;
	}

	public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception
	{
		return metaInfo;
	}

	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception
	{
	}

	/**
	 * Sends the request's notification of the kind to the user: a Notification row whose sender
	 * is the support address of the account the thread works in (MSPThreadLocal "1"). The other
	 * arguments are not needed for that.
	 */
	public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify, NotificationBean notifyOldBean, Map<String, Object> inputData, Long loggedInUserId,
			Long helpdeskId, WorkOrder woBean, String operationDetail) throws Exception
	{
		Row row = new Row("Notification");
		row.set("WORKORDERID", woId);
		row.set("USERID", userId);
		row.set("NOTIFICATIONTYPE", notify);
		row.set("SENDER", DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), MSPThreadLocal.getAccountId(), QueryConstants.EQUAL), "SUPPORT_EMAIL"));
		DataObject notification = new DataObject();
		notification.addRow(row);
		DataAccessUtil.getInstance().add(notification);
	}
}

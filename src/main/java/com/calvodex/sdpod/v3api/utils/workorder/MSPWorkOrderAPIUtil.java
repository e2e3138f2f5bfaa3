/*
 * Extends the work order API utility with account, contract and billing handling, reached through
 * a lazily created shared instance. Before a work order bean is saved, its contract and billable
 * flag are checked and adjusted. When a request moves into the Closed status, cost and consumed
 * units are recorded. Response and metadata hooks start from the parent's result and then replace
 * approval configurations or relabel the contract field in workflow rule metadata. Several methods
 * read or temporarily set the account held in thread-local state, so notifications and template
 * responses run under an account.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderAPIUtil extends WorkOrderAPIUtil {
	
	private static Logger logger = Logger.getLogger(MSPWorkOrderAPIUtil.class.getName()); 
	
	/**
	 * Holder idiom: the instance is built when getInstance first touches this class, and JVM class
	 * initialization makes that happen once.
	 */
	private static class ObjectHolder {
	    public static MSPWorkOrderAPIUtil instance = null;
	    static {
	    	try {
	    		// A class configured under "WORKORDERAPI_UTIL" takes precedence over the default.
	    		// If lookup or the cast throws, the error is logged and getInstance returns null.
	    		instance = (MSPWorkOrderAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
				if (instance == null) {
					instance = new MSPWorkOrderAPIUtil();
				}
	    	} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAPIUtil:", e);
			} 
	    }
	}
	
	public static MSPWorkOrderAPIUtil getInstance() {
		return ObjectHolder.instance;
	}

	public MSPWorkOrderAPIUtil() throws Exception{
		super();
	}

	
	static {
		
		// Adds twelve workflow-rule criteria keys to the inherited WFRuleCriteriaWithMSPFields
		// collection when this class initializes, which happens before the holder creates the
		// instance.
		WFRuleCriteriaWithMSPFields.add("request_custom_trigger.criteria");
    	WFRuleCriteriaWithMSPFields.add("incident_request_business_rule.criteria");
    	WFRuleCriteriaWithMSPFields.add("service_request_business_rule.criteria");
    	WFRuleCriteriaWithMSPFields.add("request_timer.criteria");
    	WFRuleCriteriaWithMSPFields.add("request_pre_rule.criteria");
    	WFRuleCriteriaWithMSPFields.add("request_post_rule.criteria");
    	WFRuleCriteriaWithMSPFields.add("note_business_rule.criteria");
    	WFRuleCriteriaWithMSPFields.add("note_custom_trigger.criteria");
    	WFRuleCriteriaWithMSPFields.add("notification_business_rule.criteria");
    	WFRuleCriteriaWithMSPFields.add("notification_custom_trigger.criteria");
    	WFRuleCriteriaWithMSPFields.add("approval_custom_trigger.criteria");
    	WFRuleCriteriaWithMSPFields.add("approval_level_custom_trigger.criteria");
    }
	
	/**
	 * SIGNOFF is the single constant; it has no description parameters, and its string form is the
	 * constant name "SIGNOFF".
	 */
	public static enum INTERNAL_OPERATIONS implements EntityInternalEvent {
		
		SIGNOFF("sdp.request.closed.signoff.info");
		
		private String i18NKeyForOperationDescription = null;
		
		private INTERNAL_OPERATIONS(String i18NKeyForOperationDescription) {
			this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
		}
		
		@Override
		public String getI18NKeyForOperationDescription() {
			return i18NKeyForOperationDescription;
		}

		@Override
		public String getParamsForOperationDescription() {
			return null;
		}

		@Override
		public String getEntityInternalEventAsString() {
			return toString();
		}
		
	}

	/**
	 * Records billing data only when a request reaches Closed. An ADD proceeds if the new status
	 * is Closed; an UPDATE proceeds only if the old status was set and differed. For example, Open
	 * to Closed proceeds, while Closed to Closed returns.
	 */
	public void invokeStatusChangeRelatedOperation(WorkOrder woNewBean, EntityEvent event) throws Exception {
		
		Long newStatusID = (woNewBean).getStatusID();
		Long oldStatusID = null;
		
		WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
		EntityOperation currentOperationType = event.request.operation;
		
		// The old status is only read for UPDATE; for any other non-ADD operation it stays null
		// and the guard below returns.
		if(currentOperationType == EntityOperation.UPDATE) {
			oldStatusID = woTransObj.getOldWOBean().getStatusID();
		}
        if(newStatusID == null || (currentOperationType != EntityOperation.ADD && (oldStatusID == null || oldStatusID.equals(newStatusID))) || !HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID)){
        	return;
        }
		
		// The cost-table entry is added before consumed units, both for the work order ID, with
		// the current user passed to the cost table.
		CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable(woNewBean.getId(), HdServiceDeskUtil.getInstance().getUserId());
        
		MSPBillingUtil.getInstance().addConsumedUnitsForRequest(woNewBean.getId());
        
	}
	
	/**
	 * For service templates that carry approval configurations, replaces the parent's
	 * configurations with ones looked up by template and account. Any failure is printed and the
	 * response is returned as it stands.
	 */
	@Override
	public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form, boolean fromApproval) {
		JSONObject responseObj = super.getRequestDetailsJSON(request, woId, woDO, form, fromApproval);
		try {
			if (responseObj.has("request_template")) {
				JSONObject reqTempObj = responseObj.getJSONObject("request_template");
				if (reqTempObj.has("is_service_template") && reqTempObj.getBoolean("is_service_template")) {
					if (reqTempObj.has("approval_configurations")) {
						Row tempRow = woDO.getFirstRow("WorkOrder");
						Long templateId = (Long) tempRow.get("TEMPLATEID");
						
						Row accountRow = woDO.getFirstRow("WorkOrderAccountMapping");
						Long accountId = (Long) accountRow.get("ACCOUNTID");
						
						// A template with a default workflow falls back to account ID 0 unless
						// this account has its own workflow configured for it.
						if(MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId) && !MSPDeskUtil.getInstance().isWFConfiguredForAccount(accountId, templateId)) {
							accountId = 0L;
					    }
						JSONObject mspApprovalConfig = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(templateId, accountId);
						reqTempObj.put("approval_configurations", mspApprovalConfig);
						responseObj.put("request_template", reqTempObj);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseObj;
	}
	
	/**
	 * For incident and service request field-update actions, relabels the contract field and keeps
	 * only its display_name, type and fields keys.
	 */
	@Override
    public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		metaInfo = super.getModifiedWFRuleActionMetaInfo(forStr, metaInfo);

		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
    	if(metaInfoObj != null && forStr != null && !forStr.equals("")) {	

        	Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);

           
        	if(("incident_request_business_rule.field_update".equals(forStr)) ||("service_request_business_rule.field_update".equals(forStr))) {

        		//Contract field
            	if(metaInfoObj.has("accountcontract") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("accountcontract"))) {
            		JSONObject contractObj = metaInfoObj.optJSONObject("accountcontract");
            		contractObj.put("display_name", bnd.getString("msp.contract.associate.contract"));
            		// Iterating over a names array taken before the loop lets entries be removed
            		// from contractObj without shifting the keys still to visit.
            		JSONArray keys = contractObj.names(); 
            		for(int i = 0; i < keys.length(); i++) {
            			if(!"display_name".equals(keys.get(i)) && !"type".equals(keys.get(i)) && !"fields".equals(keys.get(i))) {
            				contractObj.remove(String.valueOf(keys.get(i)));
            			}
            		} 
            	}
        	}
        	
            return metaInfo;
		}

        return metaInfo;
	}

	
	/**
	 * Under an MSP license, corrects the contract and billable flag before saving. On ADD, an
	 * invalid contract is dropped and the default is filled in. On UPDATE, the contract is dropped
	 * if the work order is not billable, and an invalid one is replaced by the old contract or the
	 * default.
	 */
	@Override
	public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {

		super.invokePreDBHandlingsInBean(event);
		
		if(ServiceDeskUtil.isMSPLicense()) {
			
			MSPWorkOrder woNewBean = (MSPWorkOrder)event.new_beanobj;
	        MSPWorkOrder woOldBean = (MSPWorkOrder)event.old_ro_beanobj;

	        MSPBillingUtil mspBillingUtil = MSPBillingUtil.getInstance();
			
			Long accountId = woNewBean.getAccountID();
			
			if(EventType.ADD.equals(event.getType())) {
				if(!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
					woNewBean.remove("accountcontract");
				}
				if(woNewBean.getAccountcontractID() == null) {
					mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
				}
				// A request with no contract, or on a Fixed Charge plan, is always marked billable
				// on add.
				if((woNewBean.getAccountcontractID() == null) || ("Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID())))) {
					woNewBean.setIsBillableRequest(true);
				}
			} else if(EventType.UPDATE.equals(event.getType())) {
				
				if(!mspBillingUtil.isWorkOrderApplicableForBilling(woNewBean.getWorkOrderID(), accountId)) {
					woNewBean.remove("accountcontract");
				} else if(!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
					woNewBean.remove("accountcontract");
					// Comparing string forms treats a null new ID as differing from any set old
					// ID, so the old contract is restored; if the old ID is null or the same, the
					// default is used instead.
					if (woOldBean.getAccountcontractID() != null && !String.valueOf(woOldBean.getAccountcontractID()).equals(String.valueOf(woNewBean.getAccountcontractID()))) {
						woNewBean.setAccountcontractID(woOldBean.getAccountcontractID());
					} else {
						mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
					}
				}
				
             //For charge per incident plans, the billable flag is kept once the request is billed or its job sheet is confirmed.
				if("Charge Per Incident".equals(MSPBillingUtil.getInstance().getPlanType(woOldBean.getAccountcontractID()))) {
					if(MSPBillingUtil.getInstance().isWorkOrderBilled(woNewBean.getWorkOrderID()) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(woNewBean.getWorkOrderID())) {
						woNewBean.setIsBillableRequest(woOldBean.getIsBillableRequest());
					}
				}
				
				// This runs last on update, so it overrides the preserved flag above. For example,
				// an old Charge Per Incident request that was billed with the flag false ends up
				// true if its contract is now Fixed Charge.
				if((woNewBean.getAccountcontractID() == null) || ("Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID())))) {
					woNewBean.setIsBillableRequest(true);
				}
			}	
		}

	}


	/**
	 * Sets the thread's account only when none is set or it is 0. A response with a "request" key
	 * uses its account ID if positive; only a response without that key falls through to the
	 * template branch.
	 */
	protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {
		Long accountId = AccountThreadLocal.getAccountId();

		if ((accountId == null || Long.valueOf(0).equals(accountId)) && responseObj.has("request")) {
			if (responseObj.getJSONObject("request").has("account") && !responseObj.getJSONObject("request").isNull("account")) {
				// optLong gives 0 when "id" is missing, which the positive check rejects.
				Long requestaccount = responseObj.getJSONObject("request").getJSONObject("account").optLong("id");
				if (requestaccount != null && requestaccount > 0) {
					AccountThreadLocal.setAccountId(requestaccount);
				}
			}
		} else if ((accountId == null || Long.valueOf(0).equals(accountId)) && responseObj.has("template")) {
			// Requires "associated_accounts" to be present, since getJSONArray throws otherwise;
			// the first associated account is used.
			JSONArray accountsArray = responseObj.getJSONObject("template").getJSONArray("associated_accounts");
			if (!accountsArray.isEmpty()) {
				Long templateAccount = accountsArray.getJSONObject(0).getLong("id");
				AccountThreadLocal.setAccountId(templateAccount);
			}
		}
	}
	
	/**
	 * Reads the requester and account from the first WorkOrder and WorkOrderAccountMapping rows of
	 * woDo and delegates the decision with the template ID.
	 */
	public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception {
		Long requesterID = (Long) woDo.getFirstValue("WorkOrder", "REQUESTERID");
		Long woAccId = (Long) woDo.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
		return MSPServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterID, woAccId);
	}
	
	 @Override
		public void notifyOnRequestSynchronousUsingAPI(Long woId, Long userId, String notify,
				NotificationBean notifyOldBean, Map<String, Object> inputData, Long loggedInUserId, Long helpdeskId,
				WorkOrder woBean, String operationDetail) {

			HashMap mspThreadLocalMap = MSPThreadLocal.get();
			// Saves the previous entry under key "1" so that the finally block can put it back,
			// even when it is null.
			String oldAccountId = (String) mspThreadLocalMap.get("1");
			try {
				Long accountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
				// The work order's account is stored as a string for the duration of the parent's
				// notification call.
				mspThreadLocalMap.put("1", String.valueOf(accountId));
				MSPThreadLocal.set(mspThreadLocalMap);
				super.notifyOnRequestSynchronousUsingAPI(woId, userId, notify, notifyOldBean, inputData, loggedInUserId, helpdeskId, woBean, operationDetail);
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception occured while setting account in threadlocal");
				e.printStackTrace();
			} finally {
				mspThreadLocalMap.put("1", oldAccountId);
				MSPThreadLocal.set(mspThreadLocalMap);
				logger.log(Level.FINE, " Account ID reseted to {0} ", oldAccountId);
			}
		}
	 
	 /**
	  * Returns true whenever a non-zero account ID is given. Without one, it returns false only
	  * for SDAdmin users or the system user; for example, account 0 with an SDAdmin user gives
	  * false.
	  */
	 public boolean restrictAccountOnServiceCategoryInRequestAllowedValues(Long userId, Long accountId) throws Exception{
    	   
		    if(accountId != null && !accountId.equals(0L)){
		    	return true;
		    }
		    else {
		    	if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin" ,userId) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId)) {
		    		return true;
		    	}
		    	else {
		    		return false;
		    	}
		    }
	 }
	 
	 /**
	  * Adds a FROM_ADDRESS_REASON diff row to the given history, with an empty old value and the
	  * reason JSON as the new value. It uses the notification transient object of the current API
	  * request and adds nothing when no reason is present.
	  */
	 protected void addMSPHistoryForNotification(DataObject historyDO, Row historyRow) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		MSPNotificationTransientObject mspnotifyTrans = MSPRequestNotificationAPIUtil.getMSPNotificationTransientObject(apiRequest);
		JSONObject fromAddresReasonObj = mspnotifyTrans.getFromAddressReason();
		if (fromAddresReasonObj != null && !fromAddresReasonObj.isEmpty()) {
			historyDO.addRow(WorkOrderUtil.getInstance().createHistoryDiffRow(historyRow.get("HISTORYID"), "FROM_ADDRESS_REASON", "", fromAddresReasonObj.toString()));
		}
	 }
	 
	 
	 /**
	  * For the four request trigger, pre-rule, post-rule and timer criteria, relabels the contract
	  * field. Unlike the action variant, it leaves the field's other keys in place.
	  */
	 @Override
	 public JSONObject getModifiedWFRuleCriteriaMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
		 
		metaInfo = super.getModifiedWFRuleCriteriaMetaInfo(forStr, metaInfo);
		 
		JSONObject metaInfoObj = metaInfo.optJSONObject("fields");

    	if(metaInfoObj != null && forStr != null && !forStr.equals("")) {
    		Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            
    		//Contract field
           if(("request_custom_trigger.criteria".equals(forStr)) || ("request_pre_rule.criteria".equals(forStr)) || ("request_post_rule.criteria".equals(forStr)) || ("request_timer.criteria".equals(forStr))) {
        	   if(metaInfoObj.has("accountcontract") && !JSONObject.NULL.equals(metaInfoObj.optJSONObject("accountcontract"))) {
            		JSONObject contractObj = metaInfoObj.optJSONObject("accountcontract");
            		contractObj.put("display_name", bnd.getString("sdp.msp.billing.contracts.si"));
            	}
        	}
            return metaInfo;
		}
    	return metaInfo;
	}
	 
}

/*
 * Keeps per-account approval and workflow settings for service catalog request templates, and
 * narrows service categories and templates to the account in scope. The account comes from the
 * servlet request stored in the MSPThreadLocal map, or from that map's "1" entry. Several
 * overrides swap in a different thread-local map so the parent class runs without account scoping,
 * then restore the saved map. Approval settings live in ServiceTempAccMapping rows, one per
 * template and account, where a null account is the default workflow. Stages sit in
 * TempAccToApproveMapping, and approver rows in EscalateToN are linked through EscalateToMediator
 * by ESCALATETOID.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.util.MSPApprovalUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of ServiceCatalogUtil that registers extra tables when the class loads and overrides
 * template and service lookups so the account in scope is applied.
 */
public class MSPServiceCatalogUtil extends ServiceCatalogUtil{
	
	private static Logger logger = Logger.getLogger(MSPServiceCatalogUtil.class.getName());
	
	private static final String UNDERSCORE = "_";
	
	static{
		// Runs once at class load. It adds both account mapping tables to both parent table lists,
		// and adds ServiceDefinition only to templatesTable, so whatever the parent does with
		// these lists also covers the mapping tables.
		ServiceCatalogUtil.templatesTable.add("ServiceTempAccMapping");
		ServiceCatalogUtil.templatesTable.add("ReqtempAccountMapping");
		ServiceCatalogUtil.templatesTable.add("ServiceDefinition");
		ServiceCatalogUtil.templatesTable4QC.add("ServiceTempAccMapping");
		ServiceCatalogUtil.templatesTable4QC.add("ReqtempAccountMapping");
	}
	
	/**
	 * Table names handed to MSPCacheUtil along with each cached per-account service list in
	 * getServiceCategoriesListForAccount.
	 */
	private static ArrayList serviceDefTables = null;

	static {
		serviceDefTables = new ArrayList(2);
		serviceDefTables.add("ServiceTempAccMapping");
		serviceDefTables.add("ServiceDefinition");
		serviceDefTables.add("RequestTemplate_Fields");
	}

	private static MSPServiceCatalogUtil mspServiceCatalogUtil = null;

	/**
	 * Lazily created shared instance: the first call builds it and every later call returns that
	 * same object.
	 */
	public static MSPServiceCatalogUtil getInstance() throws Exception {
		if (mspServiceCatalogUtil == null) {
			mspServiceCatalogUtil = new MSPServiceCatalogUtil();
		}
		return mspServiceCatalogUtil;
	}
	
	/**
	 * Yields a one-element set holding the thread-local account id as a String when that id is
	 * non-zero, for example "25" gives {"25"}. For "0" it yields the accounts the current user can
	 * read, as reported by AccountUtil.
	 */
	private Set getCriteriaAccountsList() throws Exception
	{
		String accountId = getThreadLocalAccountID();
		Set accountList = null;
		DataObject templatesDO = null;
		// The id is parsed as a number here, so a non-numeric value throws NumberFormatException
		// out of this method.
		if(new Long(accountId.toString()).longValue()!=0)
		{
			accountList = new HashSet();
			accountList.add(accountId);
		}
		else
		{
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
		}
		return accountList;
	}
	
	private String getThreadLocalAccountID(){
		return getThreadLocalAccountID(false);
	}
	
	/**
	 * Resolves the account id in this order: the persistentAccountId request parameter. Then, if
	 * that is absent or "0" and either considerWFAccountID is set or the command is
	 * getSCTemplateDetails, the WF_ACCOUNTID parameter and then the WF_ACCOUNTID session
	 * attribute. Then the persistentAccountId session attribute, and finally "0". Example:
	 * parameter "0", command getSCTemplateDetails, WF_ACCOUNTID "7" gives "7".
	 */
	private String getThreadLocalAccountID(boolean considerWFAccountID){
		String accountId = null;
		try{
        // The request is read from key "15" of the thread-local map. When it is absent, the
        // NullPointerException that follows is caught below and the result becomes "0".
        HttpServletRequest request = (HttpServletRequest)MSPThreadLocal.get().get("15");
        accountId = request.getParameter("persistentAccountId");
        String templateAction=request.getParameter("command");
    
        if((accountId == null || "0".equals(accountId)) && (considerWFAccountID || "getSCTemplateDetails".equals(templateAction))) {
        	accountId = request.getParameter("WF_ACCOUNTID");
        	if(accountId == null) {
        		accountId = (String) request.getSession().getAttribute("WF_ACCOUNTID");
        	}
        }	
        
        // Only reached while the id is still null. A "0" taken from the parameter is kept, so the
        // session value does not replace it.
        if(accountId == null)
        	accountId = (String)request.getSession().getAttribute("persistentAccountId");
        
        if(accountId==null)
        	accountId = "0";
        
		}catch(Exception e){
			logger.log(Level.FINE, "Exception Occured while getting servletrequest for Email/API request");
			accountId = "0";
		}
        
        return accountId;

	}
	
    private Object getColumnValueForTemplate(Long templateid, Long requesterId, String columnName) throws Exception {
        return getColumnValueForTemplate(templateid, requesterId, columnName, null);
    }
    
    /**
     * When no account is given, it is derived from the requester. The mapping is then loaded
     * through getServiceTemplateDO, which may fall back to the default null-account row. The
     * result is the named column of the first mapping row, or null when no mapping row exists.
     */
    private Object getColumnValueForTemplate(Long templateid, Long requesterId, String columnName, Long accountId) throws Exception {
        
    	if(accountId == null) {
        	accountId = AccountUtil.getInstance().getRequesterAccount(requesterId);
    	}
        
        DataObject dob = getServiceTemplateDO(templateid, accountId);
        if(dob.getRow("ServiceTempAccMapping") == null) {
            return null;
        }
        
        return dob.getFirstValue("ServiceTempAccMapping", columnName);
	}
    
	/**
	 * Uses the approval query that MSPApprovalUtil builds for the requester's account and returns
	 * ESCALATETOID from the first stage row found. An empty result gives null.
	 */
	protected Long getEscalateToIdForTemplate(Long requestTemplate, Long requesterId) throws Exception {
		
	    Long accId = AccountUtil.getInstance().getRequesterAccount(requesterId);
	    SelectQueryImpl sql = MSPApprovalUtil.getInstance().getServiceApprovalSQForAccount(requestTemplate, accId);
		DataObject dob = DataAccessUtil.getInstance().get(sql);
		if(!dob.isEmpty()){
			Row row = dob.getRow("TempAccToApproveMapping");
					
			return (Long) row.get("ESCALATETOID");
		}
		return null;
	}

	/**
	 * Reads NOTIFICATIONID for the requester's account through the shared mapping lookup, so the
	 * default-workflow fallback applies here too.
	 */
	public Long getNotificationID(Long requestTemplate, Long requesterId) throws Exception {
		return (Long)getColumnValueForTemplate(requestTemplate, requesterId, "NOTIFICATIONID");
	}
	
	/**
	 * When a mapping DataObject is supplied, its ACCOUNTID chooses the account and requesterid is
	 * not used. Otherwise a requester is required and a null one throws. The stored value goes
	 * through Boolean.valueOf(toString()), so a Boolean column and a "true" string both give true.
	 * A missing mapping row leaves the result false.
	 */
	public boolean autoSendApprovalNotification(Long templateid, DataObject serviceApproverMappingDO, Long requesterid) throws Exception {
	    
		boolean autoApproval = false;
		if(serviceApproverMappingDO != null) {
		    Long accountId=(Long)serviceApproverMappingDO.getFirstValue("ServiceTempAccMapping", "ACCOUNTID");
			Object obj = getColumnValueForTemplate(templateid, null, "AUTOAPPROVAL", accountId);
			if(obj!=null){
			autoApproval = Boolean.valueOf(obj.toString());
			}
		}
		else {
		    if(requesterid == null) {
		        throw new Exception("Unable to find autoapproval config");
		    }
		    
			Object obj = getColumnValueForTemplate(templateid, requesterid, "AUTOAPPROVAL");
			if(obj!=null){
			autoApproval = Boolean.valueOf(obj.toString());
			}
		}

		return autoApproval;
	}
	
	public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long requesterId) throws Exception {
		return isAssignTechIfApprovedEnabled(requestTemplate, requesterId, null);
	}
	
	/**
	 * Returns false when there is no mapping row for the resolved account or the column is null.
	 * Otherwise the value is parsed from its string form.
	 */
	public boolean isAssignTechIfApprovedEnabled(Long requestTemplate, Long requesterId, Long accountId) throws Exception {
		Object isAssignTechIfApprovedEnabled = getColumnValueForTemplate(requestTemplate, requesterId, "ASSIGNTECHIFAPPROVED", accountId);
		if(isAssignTechIfApprovedEnabled == null){
			return false;
		}

		return Boolean.valueOf(
				isAssignTechIfApprovedEnabled.toString());
		
	}

	/**
	 * Templates that are not catalog templates go to the parent implementation. If the template is
	 * missing from the cached all-templates DataObject under the current scope, the thread-local
	 * map is emptied so the parent looks it up without account scoping. The saved map is restored
	 * in the finally block.
	 */
	@Override
	public boolean isAllShouldApproveConfigured(Long requestTemplate, Long woId) throws Exception {
		if(!isCatalogTemplate(requestTemplate)) {
			HashMap mspThreadLocalMap=MSPThreadLocal.get();
			try{
				DataObject allTemplatesDO=RequestTemplateCacheUtil.getInstance().getAllTemplatesDOFromCache();
				Criteria templateCrit=new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"),requestTemplate,QueryConstants.EQUAL);
				if(allTemplatesDO.getRow("RequestTemplate_List", templateCrit) == null) {
					MSPThreadLocal.set(new HashMap());
				}
				return super.isAllShouldApproveConfigured(requestTemplate, woId);
			}
			finally{
		MSPThreadLocal.set(mspThreadLocalMap);
			}
		}

		// For catalog templates the account is found through the work order's site, and the flag
		// is read from that account's mapping, or from the default row when the fallback applies.
		Long accountId=AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(woId));

		DataObject templateMappingDO = getServiceTemplateDO(requestTemplate, accountId);
		Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
		if (mappingRow != null) {
			// Unboxing assumes ALLSHOULDAPPROVE holds a Boolean whenever a mapping row exists.
			// When there is no row the method returns false.
			return (Boolean) mappingRow.get("ALLSHOULDAPPROVE");
		}

		return false;
	}

	/**
	 * Follows the same pattern as isAllShouldApproveConfigured. For non-catalog templates the
	 * presence check runs against getTemplatesDO rather than the template cache before the scoped
	 * map is possibly cleared. For catalog templates FIRSTRESPONSE is read from the account's
	 * mapping.
	 */
	@Override
	public boolean isFirstResponse(Long requestTemplate, Long woId) throws Exception {
		if(!isCatalogTemplate(requestTemplate)) {
			HashMap mspThreadLocalMap=MSPThreadLocal.get();
			try{
		    Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL);
		    DataObject templateDO = getTemplatesDO();
		    if(templateDO.getRow("RequestTemplate_List", templateCriteria) == null) {
		    	MSPThreadLocal.set(new HashMap());
		    }   
			return super.isFirstResponse(requestTemplate, woId);
	    }
	    finally{
		MSPThreadLocal.set(mspThreadLocalMap);
	  }
	}

		Long accountId=AccountUtil.getInstance().getAccountForSite(MSPDeskUtil.getInstance().getSiteForWorkOrder(woId));

		DataObject templateMappingDO = getServiceTemplateDO(requestTemplate, accountId);
		Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
		if (mappingRow != null) {
			return (Boolean) mappingRow.get("FIRSTRESPONSE");
		}

		return false;
	}
	
	/**
	 * Returns false only when the SCP license check succeeds. A failure in that check is logged
	 * and counted as available (true).
	 */
	public boolean isServiceTemplatesAvailable()
	{
		try
		{
			if(!ServiceDeskUtil.getInstance().isSCPLicense())
				return true;
			
			return false;
		}
		catch (Exception e) {
			logger.log(Level.SEVERE,"Exception occured in isServiceTemplatesAvailable()",e);
			return true;
		}
	}
	
	/**
	 * saccountId "0" stands for the default workflow, stored with a null ACCOUNTID. The mapping
	 * row is found or created first. Next its flags are set, with isAnyCanApprove stored in
	 * FIRSTRESPONSE, and then the five stages are synced. The flag changes are written only at the
	 * end. Returns the DataObject that holds the mapping row.
	 */
	public DataObject updateConfigForServiceTemplate(String saccountId, String templateId,Long slaID,boolean isAutoApproval,boolean isAllShouldApprove,boolean isAnyCanApprove,boolean isAssignTechIfApproved,HashMap approverMap, HashMap<Integer, String> approvalLevelDisplayNames, Boolean deleteAllAccBassedWFs) throws Exception 
	{
		
		// Any value other than "0" must parse as a long, or NumberFormatException is thrown before
		// anything is written.
		Long accountId="0".equals(saccountId) ? null:new Long(saccountId);
		
		// Saving the default workflow with deleteAllAccBassedWFs set first removes every
		// per-account workflow of this template through deleteWorkflow. The flag is unboxed here
		// whenever the account is null, so it must be non-null in that case.
		if(accountId == null && deleteAllAccBassedWFs) {
			ArrayList<Long> accountIds = MSPDeskUtil.getInstance().getAccountsForItem(templateId,"ServiceTempAccMapping","TEMPLATEID","ACCOUNTID");
			if(!accountIds.isEmpty()){
				deleteWorkflow(Long.valueOf(templateId), accountIds.toArray());
			}
		}
		Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"),templateId,QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
		DataObject templateMappingDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping", criteria);
		
		if(templateMappingDO.isEmpty()){
			templateMappingDO = DataAccessUtil.getInstance().constructDataObject();
			Row mappingRow = new Row("ServiceTempAccMapping");
			mappingRow.set("TEMPLATEID", new Long(templateId));
			mappingRow.set("ACCOUNTID",accountId);
	    	templateMappingDO.addRow(mappingRow);
	    	// The DataObject returned by add replaces the local one, and its row supplies the
	    	// TEMPACCMAPID that the stage rows below are keyed on.
	    	templateMappingDO=ResourcesUtil.getInstance().add(templateMappingDO);
		}
		Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
		Long mappingId = (Long)mappingRow.get("TEMPACCMAPID");
		mappingRow.set("SLAID",slaID);
		mappingRow.set("AUTOAPPROVAL",isAutoApproval);
		mappingRow.set("ALLSHOULDAPPROVE",isAllShouldApprove);
		mappingRow.set("FIRSTRESPONSE",isAnyCanApprove);
		mappingRow.set("ASSIGNTECHIFAPPROVED",isAssignTechIfApproved);
		templateMappingDO.updateRow(mappingRow);
		
		// Stage rows are written under mappingId before the mapping's flag changes are persisted
		// on the next call.
		handleTempApproveDO(approverMap, mappingId,approvalLevelDisplayNames);
		
		ResourcesUtil.getInstance().update(templateMappingDO);
		
		return templateMappingDO;
	}
	
	/**
	 * Walks stages 1 to 5. A stage whose key "Stage<n>Approval", for example "Stage3Approval", is
	 * absent from approverMap has its stage row for this mapping deleted. A present stage loads
	 * its current stage, mediator and approver rows and hands them to addApproversForServiceTemp.
	 * The display-name map must contain each present stage number, because a null name fails on an
	 * existing stage.
	 */
	private void handleTempApproveDO(HashMap<String, String[]> approverMap, Long mappingId, HashMap<Integer, String> approvalLevelDisplayNames) throws Exception
	{
		DataObject approveDO=null;
		for(Long i=1L;i<=5L;i++) {
			Criteria cri=new Criteria(Column.getColumn("TempAccToApproveMapping","STAGEID"), i,QueryConstants.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("TempAccToApproveMapping","TEMPACCMAPID"), mappingId,QueryConstants.EQUAL));
			
			if(approverMap.get("Stage" + i + "Approval") == null){
				DataAccessUtil.getInstance().delete(cri);
			}
			else{
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TempAccToApproveMapping"));
				String[] escMedCol = {"ESCALATETOID"};
				sq.addJoin(new Join("TempAccToApproveMapping", "EscalateToMediator", escMedCol, escMedCol, Join.INNER_JOIN));
				sq.addJoin(new Join("EscalateToMediator", "EscalateToN", escMedCol, escMedCol, Join.INNER_JOIN));
				sq.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "*"));
				sq.addSelectColumn(Column.getColumn("EscalateToN", "*"));
				sq.addSelectColumn(Column.getColumn("EscalateToMediator", "*"));
				sq.setCriteria(cri);
				approveDO=DataAccessUtil.getInstance().get(sq);
				
				// The Long stage number goes through its string form to an Integer, because
				// approvalLevelDisplayNames is keyed by Integer and a Long key would never match.
				addApproversForServiceTemp(approverMap.get("Stage" + i + "Approval"),approveDO,i,mappingId,approvalLevelDisplayNames.get(Integer.parseInt(i.toString())));
			}
		}
	}
	
	/**
	 * For an existing stage, STAGENAME is updated and saved at once if it differs, and approvers
	 * are then synced by difference. For a new stage, fresh mediator and stage rows are built and
	 * inserted together with all of its approvers. Approver ids are user id strings or
	 * "<roleId>_orgRoleId".
	 */
	private void addApproversForServiceTemp(String[] approverIds,DataObject approveDO,Long stageId,Long mappingId,String approvalLevelDisplayName) throws Exception
	{
		Row escMedRow = null;
		Row tempapproverRow = null;
		if(!approveDO.isEmpty()){
			escMedRow = approveDO.getRow("EscalateToMediator");
			tempapproverRow = approveDO.getRow("TempAccToApproveMapping");
			String existingDisplayName = tempapproverRow.getString("STAGENAME");
			if(!approvalLevelDisplayName.equals(existingDisplayName)) {
				tempapproverRow.set("STAGENAME", approvalLevelDisplayName);
				approveDO.updateRow(tempapproverRow);
				DataAccessUtil.getInstance().update(approveDO);
			}
		}else{
			escMedRow = new Row("EscalateToMediator");
			tempapproverRow = new Row("TempAccToApproveMapping");
			tempapproverRow.set("STAGENAME", approvalLevelDisplayName);
		}
		
		if(approverIds != null){
			
			if(approveDO.isEmpty() )
			{
				List approvers = Arrays.asList(approverIds);
				// The mediator's ESCALATETOID is copied into the stage row here, and into every
				// approver row inside addApproversForServiceTemplate, so the single add at the end
				// links all three tables.
				Object escalateToId = escMedRow.get("ESCALATETOID");
				tempapproverRow.set("ESCALATETOID", escalateToId);
				tempapproverRow.set("STAGEID", stageId);
				tempapproverRow.set("TEMPACCMAPID", mappingId);
				approveDO.addRow(escMedRow);
				approveDO.addRow(tempapproverRow);
				addApproversForServiceTemplate(approvers,escalateToId,approveDO);
			}
			else
			{
			Object escalateToId = escMedRow.get("ESCALATETOID");
			Set existingApproverIds = new HashSet();
			Criteria escalateCriteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, QueryConstants.EQUAL);
			Iterator existingRows = DataAccessUtil.getInstance().get("EscalateToN", escalateCriteria).getRows("EscalateToN");
			while (existingRows.hasNext()) {
				Row existingRow = (Row) existingRows.next();
				// Existing approvers are encoded the same way as the incoming ids so the two sets
				// compare directly. For example, USERID 42 becomes "42" and ORGROLEID 9 becomes
				// "9_orgRoleId".
				existingApproverIds.add(existingRow.get("USERID") != null ? existingRow.get("USERID").toString() : existingRow.get("ORGROLEID") + UNDERSCORE + "orgRoleId");
			}
			// toBeAdded ends up as the new ids minus the existing ones. Example: existing
			// {"4","9_orgRoleId"} and new {"4","5"} give {"5"}.
			Set toBeAdded = new HashSet();
			Set newApproverSet = new HashSet(Arrays.asList(approverIds));
			toBeAdded.addAll(newApproverSet);
			toBeAdded.addAll(existingApproverIds);
			toBeAdded.removeAll(existingApproverIds);
			
			// What remains are the dropped ids. In the example above that is {"9_orgRoleId"}.
			existingApproverIds.removeAll(newApproverSet);
			Set droppedOrgRoleIds = new HashSet();
			// Iterates over an array copy because the set is changed inside the loop. Dropped role
			// entries move to droppedOrgRoleIds as their numeric part ("9_orgRoleId" split on "_"
			// gives "9"), so existingApproverIds keeps only dropped user ids.
			for (Object dropped : existingApproverIds.toArray()) {
				if (dropped.toString().contains("orgRoleId")) {
					existingApproverIds.remove(dropped);
					droppedOrgRoleIds.add(dropped.toString().split(UNDERSCORE)[0]);
				}
			}
			// Deletes this escalation's approver rows whose USERID is a dropped user or whose
			// ORGROLEID is a dropped role.
			Criteria deleteCriteria = escalateCriteria.and(new Criteria(Column.getColumn("EscalateToN", "USERID"),existingApproverIds.toArray(), QueryConstants.IN).or(new Criteria(Column.getColumn("EscalateToN", "ORGROLEID"), droppedOrgRoleIds.toArray(), QueryConstants.IN)));
			DataAccessUtil.getInstance().delete(deleteCriteria);
			// Additions go into a fresh DataObject because approveDO already holds persisted rows
			// that must not be added again.
			DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
			addApproversForServiceTemplate(new ArrayList(toBeAdded),escalateToId,dobj);
		}
		} 
	}
	
	/**
	 * Builds one EscalateToN row per entry under the given ESCALATETOID. Entries with the role
	 * suffix are parsed into ORGROLEID as a Long, and any other entry goes into USERID as given.
	 * The whole DataObject is then added in one call, including any rows the caller already put
	 * into it, and this happens even when the list is empty.
	 */
	private void addApproversForServiceTemplate(List approversToAdd,Object escalateToId,DataObject dObj) throws Exception{
		
		Row row = null;
		for ( int i = 0; i < approversToAdd.size(); i++) {
			row = new Row("EscalateToN");
			row.set("ESCALATETOID", escalateToId);
			String approversToAddString = approversToAdd.get(i).toString();
			if(approversToAddString.contains("orgRoleId")){
				String[] approverUserid = approversToAddString.split(UNDERSCORE);
				row.set("ORGROLEID", new Long(approverUserid[0]));
			}else{
			row.set("USERID", approversToAdd.get(i));
			}
			dObj.addRow(row);
		}
		ResourcesUtil.getInstance().add(dObj);
	}
	/**
	 * Takes the service approver query and limits it to sites of the given account or of the MSP
	 * organization account. The LinkedHashMap first gets the org roles from getOrgApprovers and
	 * then the users, keyed by USER_ID string, each with NAME taken from FIRST_NAME and EMAIL.
	 */
	public LinkedHashMap getApproversForAccount(Long accountId)throws Exception{
		
		Long mspAccountId=AccountUtil.getInstance().getMSPOrganization();
		Long[] accountIds={accountId,mspAccountId};
		
		SelectQuery sq = ServiceTemplateUtil.getInstance().getServiceApproverSQL();
		sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
		Criteria mspCriteria=sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountIds,QueryConstants.IN));
		sq.setCriteria(mspCriteria);
		DataObject dObj= DataAccessUtil.getInstance().get(sq);
		LinkedHashMap apprData = new LinkedHashMap();
    	getOrgApprovers(apprData);
    	if(dObj.containsTable("AaaUser")){
    	Iterator rows = dObj.getRows("AaaUser");
		while(rows.hasNext()){
		     Row aaarow = (Row)rows.next();
		     String name = (String)aaarow.get("FIRST_NAME");
		     String email = "";
		     // The contact rows are looked up through the user row. When either linked row is
		     // missing, EMAIL stays "".
		     Row ucRow = dObj.getRow("AaaUserContactInfo",aaarow);
		     if(ucRow!=null){
		     Row ctRow = dObj.getRow("AaaContactInfo",ucRow);
		     email = ctRow!=null?(String)ctRow.get("EMAILID"):"";
		     }
		     Map mp = new HashMap(2);
		     mp.put("NAME",name);
		     mp.put("EMAIL",email);
		     apprData.put(aaarow.get("USER_ID").toString(),mp);
	      }
    	}
    	return apprData;
	}
	
	
    /**
     * Puts every org role except the account managers role into apprData under
     * "<ORGROLEID>_orgRoleId", for example "9_orgRoleId", with its role name and an empty EMAIL,
     * matching how role approvers are encoded elsewhere in this class.
     */
    private void getOrgApprovers(HashMap apprData) throws Exception{
        Connection connection = null;
        DataSet data= null;
        DataObject orgDO = ServiceTemplateUtil.getInstance().getOrgRoles();
        ArrayList orgApprovers = null;
        String name = null;
        String orgRoleId =null;
			Iterator orgRows = orgDO.getRows("OrgRoles");
			 while(orgRows.hasNext()){
			     Row orgRow = (Row)orgRows.next();
			     orgRoleId = String.valueOf(orgRow.get("ORGROLEID"));
			     name = (String)orgRow.get("ORGROLENAME");
			     if(Long.parseLong(orgRoleId) != MSPFactory.getMSPDeskUtil().getAccountManagersRoleId().longValue()){
		            Map mp = new HashMap(2);
				    mp.put("NAME",name);
				    mp.put("EMAIL","");
				    apprData.put(orgRoleId+UNDERSCORE+"orgRoleId",mp);
			     }
			 }
    }

		/**
		 * Builds approval levels for one template and account, where 0 selects the default
		 * workflow. Stage rows are sorted by STAGEID ascending, so the last row has the highest
		 * stage. Level 1 is always output. A missing level is output empty while a higher stage
		 * exists, and output stops at the first missing level above the highest. Example: stages 1
		 * and 3 give levels 1, 2 (empty) and 3, and no stages give only an empty level 1.
		 */
		public JSONArray getSelectedApproversForServiceTemplate(Long templateId, Long accountId) throws Exception {
			accountId = accountId.longValue()==0L ? null : (accountId);
			JSONArray approverLevels = new JSONArray();
			JSONObject per_approval_level = new JSONObject();
			JSONObject approvers = null;
			JSONArray org_roles = null;
			JSONArray users = null;
			JSONObject per_approver = null;
			Long approverId = null;
			HashMap orgRolesMap = ServiceTemplateUtil.getInstance().getOrgRoleMap();
			String[] escMedCol= {"ESCALATETOID"};
			String[] mappCol= {"TEMPACCMAPID"};
	       	SelectQuery sql=new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
	       	sql.addJoin(new Join("ServiceTempAccMapping", "TempAccToApproveMapping", mappCol, mappCol, Join.LEFT_JOIN));
	        sql.addJoin(new Join("TempAccToApproveMapping", "EscalateToMediator", escMedCol, escMedCol, Join.INNER_JOIN));
	        sql.addJoin(new Join("EscalateToMediator", "EscalateToN", escMedCol, new String[] {"ESCALATETOID"}, Join.INNER_JOIN));
	        Criteria cri= new Criteria(Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
	        cri =cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
	        sql.setCriteria(cri);
	        sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping","*"));
	        sql.addSelectColumn(Column.getColumn("TempAccToApproveMapping","*"));
	        sql.addSelectColumn(Column.getColumn("EscalateToMediator","*"));
	        sql.addSelectColumn(Column.getColumn("EscalateToN","*"));
	        sql.addSortColumn(new SortColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID"),true));
	        DataObject srapDO=DataAccessUtil.getInstance().get(sql);
	        Iterator<Row> it=srapDO.getRows("TempAccToApproveMapping");
	        int maxStages=5;
	        Row stageRow=null;
	        Long maxStageId=0L;
	        if(!srapDO.isEmpty() && srapDO.containsTable("TempAccToApproveMapping")){
	        	maxStageId=(Long)srapDO.getLastRow("TempAccToApproveMapping").get("STAGEID");
	        }
	        
	        for (int i = 1; i <= maxStages; i++) {
				
	        	users = new JSONArray();
				org_roles = new JSONArray();
				approvers = new JSONObject();
				per_approval_level= new JSONObject();
				String approverName = null;
				// The default level name is looked up by the int level number. It is also used as
				// internal_name and stays the display name unless the stage row carries a
				// STAGENAME.
				String approvalLevelDisplayName = (String) MSPRequestTemplateAPIHandler.getInstance().getDefaultLevelNamesMap().get(i);
				List<String> approversForSDP = null;
				stageRow=srapDO.getRow("TempAccToApproveMapping", new Criteria(Column.getColumn("TempAccToApproveMapping","STAGEID"),i,QueryConstants.EQUAL));
				if(stageRow!=null){
					 // Because the stage rows are sorted ascending and each configured level
					 // consumes exactly one row, this call returns the row for level i, the same
					 // one stageRow found.
					 Row row=it.next();
					 Object id=row.get("ESCALATETOID");
					 approversForSDP = new ArrayList<>();
					 Iterator<Row> iter=srapDO.getRows("EscalateToN",new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),id,QueryConstants.EQUAL));
					 while (iter.hasNext()) {
						 Row row1 = iter.next();
						 per_approver = new JSONObject();
						 // Approver rows with a USERID become user entries with name and email
						 // looked up by user id. The others are role entries named from the org
						 // role map.
						 if (row1.get("USERID")!= null) {
							 approverId = (Long) row1.get("USERID");
							 approverName = ServiceDeskUtil.getInstance().getUserName(approverId);
							 String emailId= ServiceDeskUtil.getInstance().getUserEMailID(approverId);
							 per_approver.put("id", approverId);
							 per_approver.put("name", approverName);
							 per_approver.put("email_id", emailId);
							 users.put(per_approver);
						    }
						 else {
							 approverId = (Long) row1.get("ORGROLEID");
							 approverName = (String) orgRolesMap.get(approverId);
							 per_approver.put("id", approverId);
							 per_approver.put("name", approverName);
							 org_roles.put(per_approver);
						    }
					 }
						 if (row.getString("STAGENAME") != null) {
								approvalLevelDisplayName = row.getString("STAGENAME");
							}
					 }else if(i!=1 && maxStageId<i){
						 return approverLevels;
					 }
				
				approvers.put("org_roles", org_roles);
				approvers.put("users", users);
				per_approval_level.put("level", i);
				per_approval_level.put("approvers", approvers);
				per_approval_level.put("display_name", approvalLevelDisplayName);
				per_approval_level.put("internal_name", MSPRequestTemplateAPIHandler.getInstance().getDefaultLevelNamesMap().get(i));
				approverLevels.put(per_approval_level);
			}

			return approverLevels;
		}

    /**
     * Maps each configured STAGEID (Long) to its approver ids, encoded as user id strings or
     * "<roleId>_orgRoleId". The account is passed as text: the literal string "null" selects the
     * default workflow row, and any other string is used as the ACCOUNTID value. A null reference
     * fails at equals.
     */
    public HashMap getSelectedApproversForServiceTemplate(String templateId,String accountId) throws Exception{
    	HashMap stageToApprove=new HashMap();
        String[] escMedCol= {"ESCALATETOID"};
		String[] mappCol= {"TEMPACCMAPID"};
       	SelectQuery sql=new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
       	sql.addJoin(new Join("ServiceTempAccMapping", "TempAccToApproveMapping", mappCol, mappCol, Join.LEFT_JOIN));
        sql.addJoin(new Join("TempAccToApproveMapping", "EscalateToMediator", escMedCol, escMedCol, Join.INNER_JOIN));
        sql.addJoin(new Join("EscalateToMediator", "EscalateToN", escMedCol, new String[] {"ESCALATETOID"}, Join.INNER_JOIN));
        Criteria cri= new Criteria(Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
        if(accountId.equals("null")){
        	cri =cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),null,QueryConstants.EQUAL));
        }
        else{
            cri =cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
        }
        sql.setCriteria(cri);
        sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping","*"));
        sql.addSelectColumn(Column.getColumn("TempAccToApproveMapping","*"));
        sql.addSelectColumn(Column.getColumn("EscalateToMediator","*"));
        sql.addSelectColumn(Column.getColumn("EscalateToN","*"));
        DataObject srapDO=DataAccessUtil.getInstance().get(sql);
        Iterator<Row> it=srapDO.getRows("TempAccToApproveMapping");
        while(it.hasNext()){
        	 Row row=it.next();
        	 Long stageId=(Long)row.get("STAGEID");
			 Object id=row.get("ESCALATETOID");
			 List<String> approversForService=new ArrayList<>();
			 Iterator<Row> iter=srapDO.getRows("EscalateToN",new Criteria(Column.getColumn("EscalateToN","ESCALATETOID"),id,QueryConstants.EQUAL));
			 while (iter.hasNext()) {
				 Row row1 = iter.next();
				 if (row1.get("USERID")!= null) {
					 approversForService.add(((Long)row1.get("USERID")).toString());
				 }
				 else{
					 approversForService.add(((Long)row1.get("ORGROLEID")).toString()+"_orgRoleId");
				 }
			 }
			 stageToApprove.put(stageId, approversForService);
        }	
    	return stageToApprove;
    }
    
    
   /**
    * Account 0 selects the default workflow row. The JSON holds four flags, renamed from
    * AUTOAPPROVAL, ALLSHOULDAPPROVE, FIRSTRESPONSE and ASSIGNTECHIFAPPROVED, and all four stay
    * false when no mapping row exists.
    */
   public JSONObject getApprovalConfigurations(Long templateId,Long accountId) throws Exception{
	   accountId = (accountId.longValue() == 0L)? null : accountId;
	   SelectQueryImpl sql=new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
	   sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping","*"));
	   Criteria cri= new Criteria(Column.getColumn("ServiceTempAccMapping","TEMPLATEID"),templateId,QueryConstants.EQUAL);
        cri =cri.and(new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
        sql.setCriteria(cri);
        DataObject templateMappingDO=DataAccessUtil.getInstance().get(sql);
       
        boolean isAutoApproval = false;
		boolean isAllShouldApprove = false;
		boolean isFirstResponse = false;
		boolean isAssignTechIfApproved = false;
		
		if(!templateMappingDO.isEmpty()){
			Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
			isAutoApproval = (Boolean)mappingRow.get("AUTOAPPROVAL");
			isAllShouldApprove = (Boolean)mappingRow.get("ALLSHOULDAPPROVE");
			isFirstResponse = (Boolean)mappingRow.get("FIRSTRESPONSE");
			isAssignTechIfApproved = (Boolean)mappingRow.get("ASSIGNTECHIFAPPROVED");
		}
		
		JSONObject approvalConfig = new JSONObject();
		approvalConfig.put("approval_notification_on_create", isAutoApproval);
		approvalConfig.put("all_should_approve", isAllShouldApprove);
		approvalConfig.put("any_one_can_approve", isFirstResponse);
		approvalConfig.put("assign_tech_after_approve", isAssignTechIfApproved);
		

		return approvalConfig;
    }
   
	/**
	 * Works on an ordered copy of all accounts, so the map returned by AccountUtil is not changed.
	 * Unless the template's account list holds -1, only accounts listed for the template are kept.
	 * Example: all {1,2,3} and template accounts [2,5] give {2}.
	 */
	public Map getAccountsForServiceTemplate(String templateId) throws Exception {
		Map allAccountsMap = new LinkedHashMap(AccountUtil.getInstance().getAllAccounts());
		ArrayList<Long> templateAccounts = new ArrayList<Long>();
		MSPAGMappingUtil msprequestTempUtil = MSPAGMappingUtil.getInstance("request_template");
		templateAccounts = msprequestTempUtil.getAccountsForTemplate(Long.valueOf(templateId));
		// -1 marks a template scoped to all accounts
		if (!templateAccounts.remove(Long.valueOf(-1L))) {
			allAccountsMap.keySet().retainAll(templateAccounts);
		}

		return allAccountsMap;

	}
	
	/**
	 * Reads the default null-account mapping when the template has a default workflow and the
	 * account has no workflow of its own. Otherwise it reads the row for the given account.
	 * Example: template 10 has a default row and account 5 has none, so the default row is
	 * returned. A null accountId also ends up matching the default row.
	 */
	public DataObject getServiceTemplateDO(Long templateId, Long accountId) throws Exception{
		ArrayList defaultTemplates = getTemplatesWithDefaultWorkflow();
		
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceTempAccMapping"));
		sq.addSelectColumn(Column.getColumn("ServiceTempAccMapping","*"));
		Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
		if(defaultTemplates != null && defaultTemplates.contains(templateId) && !MSPDeskUtil.getInstance().isWFConfiguredForAccount(accountId, templateId)) {
		        criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, QueryConstants.EQUAL));
		} else {
	            criteria = criteria.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"),accountId,QueryConstants.EQUAL));
		}

        sq.setCriteria(criteria);
        
        DataObject templateMappingDO=DataAccessUtil.getInstance().get(sq);
		
		return templateMappingDO;
	}
	
	/**
	 * Lists the ids of templates that have a default (null-account) mapping, cached under
	 * DEFAULT_WORKFLOW_TEMPLATES and tied to ServiceTempAccMapping. The cache is written only when
	 * at least one such row exists, so an empty result is queried again on each call. Errors are
	 * logged and whatever was built so far is returned, which may be null.
	 */
	public ArrayList getTemplatesWithDefaultWorkflow()
	{
		ArrayList defaultTemplates = null;
		try{			
			ArrayList tableNames= new ArrayList<>();
			tableNames.add("ServiceTempAccMapping");
			defaultTemplates=(ArrayList)CacheUtil.getFromCache("DEFAULT_WORKFLOW_TEMPLATES",tableNames,false);
			
			if(defaultTemplates == null){
				defaultTemplates=new ArrayList();
				Criteria crit=new Criteria(Column.getColumn("ServiceTempAccMapping","ACCOUNTID"),null,QueryConstants.EQUAL);
				DataObject defaultTemplatesDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping",crit);

				if(!defaultTemplatesDO.isEmpty()){
					Row defaultTemplateRow=null;
					Long templateId=null;
					
					Iterator defaultTemplateRows=defaultTemplatesDO.getRows("ServiceTempAccMapping");
					
					while(defaultTemplateRows.hasNext())
					{
						defaultTemplateRow=(Row)defaultTemplateRows.next();
						templateId=(Long)defaultTemplateRow.get("TEMPLATEID");
						defaultTemplates.add(templateId);
					}
					
					CacheUtil.addToCache("DEFAULT_WORKFLOW_TEMPLATES",defaultTemplates,tableNames);
				}
			}
		}
		catch( Exception ex )
		{
			logger.log(Level.SEVERE, "Exception while getting Ids of templates which have default workflow");
			ex.printStackTrace();
		}
		
		return defaultTemplates;
	}

	/**
	 * Gives the parent's service map without account filtering. The override below builds on it.
	 */
	public Map getSDPServiceMap() throws Exception {
		return super.getActiveServiceMap();
	}
	/**
	 * Returns the unfiltered map when a request is present and any of these holds: it is marked as
	 * an incident template, it comes from the request custom menu, or it is an addUdf command for
	 * the Service field module. Otherwise the map is narrowed to the account from
	 * getThreadLocalAccountID(true), which also considers WF_ACCOUNTID. Errors are logged and the
	 * map is returned as it stands.
	 */
	@Override
	public Map getActiveServiceMap() throws Exception {

		Map serviceMap = getSDPServiceMap();
		try {
			boolean isIncidentTemplate = false;
			HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
			if(request != null)
			{
				// An absent attribute gives Boolean.valueOf(null), which is false.
				isIncidentTemplate = Boolean.valueOf((String) request.getAttribute("isIncidentTemplate"));
				boolean returnOriginalMap = false;
				if(request.getParameter("command") != null && "addUdf".equals(request.getParameter("command")) && request.getParameter("Field_module") != null && "Service".equals(request.getParameter("Field_module"))) {
					returnOriginalMap = true;
				}
				if(isIncidentTemplate || isFromRequestCustomMenu() || returnOriginalMap)
				{
					return serviceMap;
				}
			}
			
			String accountId = getThreadLocalAccountID(true);
			serviceMap = getServiceCategoriesForAccount(new Long(accountId),serviceMap);
		} catch (Exception e) {
			logger.log(Level.INFO,"Exception occured while getting service map");
			e.printStackTrace();
		}
		return serviceMap;
	}
	
	/**
	 * False when no request is stored in the thread-local map. An absent parameter also parses to
	 * false.
	 */
	protected boolean isFromRequestCustomMenu() throws Exception {
		HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if(request == null)
		return false;
		return Boolean.valueOf(request.getParameter("fromRequestCustomMenu"));
	}
	
	/**
	 * Selects each distinct SERVICEID of services that have at least one request template pointing
	 * to them through PARENT_SERVICE. The criteria is replaced entirely by the template scope
	 * criteria for this single account.
	 */
	public SelectQueryImpl getServiceCategoriesForAccountSQL(Long accountId) throws Exception {
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		Column serviceIdColumn = Column.getColumn("ServiceDefinition",
				"SERVICEID");
		serviceIdColumn = serviceIdColumn.distinct();
		serviceIdColumn.setColumnName("SERVICEID");
		serviceIdColumn.setColumnAlias("SERVICEID");
		serviceIdColumn.setTableAlias("ServiceDefinition");
		sql.addSelectColumn(serviceIdColumn);
		sql
				.addJoin(new Join("ServiceDefinition", "RequestTemplate_List",
						new String[] { "SERVICEID" },
						new String[] { "PARENT_SERVICE" }, Join.INNER_JOIN));
		MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
	    Criteria accountCriteria = mspRequestTemplateUtil.getTemplateScopeCriteria(new Long[] {accountId});
	    sql.setCriteria(accountCriteria);

		return sql;
	}

	/**
	 * Filtering is skipped for account 0 and under the SCP license. retainAll on the key set
	 * removes the entries from serviceMap itself, and keys must be Long to match the service ids.
	 */
	public Map getServiceCategoriesForAccount(Long accountId, Map serviceMap) throws Exception {
		if ((!accountId.equals(0L)) && (!ServiceDeskUtil.isSCPLicense())) {
			List serviceList = getServiceCategoriesListForAccount(accountId);
			Set serviceSet = serviceMap.keySet();
			serviceSet.retainAll(serviceList);
		}
		return serviceMap;
	}

	/**
	 * A null account is treated as 0. Results are cached per account under keys such as
	 * "SERVICES_LIST_FOR_ACCOUNT_12", and on a hit the cached list object itself is returned.
	 */
	public List<Long> getServiceCategoriesListForAccount(Long accountId) throws Exception {
		if (accountId == null) {
			accountId = 0L;
		}
		String key = "SERVICES_LIST_FOR_ACCOUNT_" + accountId;
		List<Long> serviceList = (List) MSPCacheUtil.getFromCache(key, serviceDefTables, Boolean.FALSE);
		if (serviceList != null) {
			return serviceList;
		}
		serviceList = new ArrayList();
		SelectQueryImpl servicesSQL = getServiceCategoriesForAccountSQL(accountId);
		DataObject servicesDO = DataAccessUtil.getInstance().get(servicesSQL);
		Iterator servicesIter = servicesDO.getRows("ServiceDefinition");
		Row serviceRow = null;
		while (servicesIter.hasNext()) {
			serviceRow = (Row) servicesIter.next();
			serviceList.add((Long) serviceRow.get("SERVICEID"));
		}
		MSPCacheUtil.addToCache(key, serviceList, serviceDefTables);
		return serviceList;
	}
	
	/**
	 * Returns null when the user lacks the CreateRequests role. Otherwise it lists active incident
	 * templates first, then active service templates, the latter only when the service catalog
	 * module is enabled. Both are fetched through the shared instance. Errors are logged and the
	 * list gathered so far is returned.
	 */
	public ArrayList getMergedListForServiceCategory(Long serviceId) {
		ArrayList mergedList = new ArrayList(100);
		ArrayList incidentTemplatesList = null;
		ArrayList serviceTemplatesList = null;
		try {
			if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
				return null;
			}
			
			incidentTemplatesList = getInstance().getAllServiceItems(serviceId, false, true);			
			if(isServiceCatalogModuleEnabled()){	
				serviceTemplatesList = getInstance().getAllServiceItems(serviceId, true, true);
			}
			if (incidentTemplatesList != null) {
				for (int i = 0; i < incidentTemplatesList.size(); i++) {
					mergedList.add(incidentTemplatesList.get(i));
				}
			}
			if (serviceTemplatesList != null) {
				for (int i = 0; i < serviceTemplatesList.size(); i++) {
					mergedList.add(serviceTemplatesList.get(i));
				}
			}
		} catch (Exception ex) {
			Logger.getLogger(ServiceCatalogUtil.class.getName()).log(Level.SEVERE, null, ex);
		}
		return mergedList;
	}

	/*
	 * Returns the service offerings of a service category.
	 */
	public ArrayList getAllServiceItems(Long serviceId,boolean isCatalog,boolean includeActiveAlone) {
		// Loads the templates DataObject, filters it with getTemplatesCriteria and returns the
		// matching service offerings. Any exception is logged and leaves the result null.
		logger.log(Level.FINE, "in getAllServiceItems " + serviceId + " "+ isCatalog);
		ArrayList list = null;
		try {
			
				if (list == null) {
					try {
						DataObject dob = (DataObject) getTemplatesDO();
						Criteria crit = getTemplatesCriteria(serviceId,isCatalog,includeActiveAlone);
						list = getServiceOfferingsFromDO(dob, crit);
					} catch (Exception e) {
						logger.log(Level.SEVERE,"Exception in getAllServiceItems ", e);
					}
				}
			
		} catch (Exception xxn) {
			logger.log(Level.SEVERE,"Exception while getting the getAllServiceItems ", xxn);
		}
		return list;
	}
	
	
	/**
	 * Adds to the parent criteria that the template is not deleted and has STATUS "ACTIVE" when
	 * includeActiveAlone is set.
	 */
	public Criteria getTemplatesCriteria(Long serviceId,boolean isCatalog,boolean includeActiveAlone)
			throws Exception {
		
		Criteria criteria = super.getTemplatesCriteria(serviceId, isCatalog);
		if(includeActiveAlone){
			criteria=criteria.and(Column.getColumn("RequestTemplate_List","ISDELETED"),Boolean.FALSE,QueryConstants.EQUAL);
			criteria=criteria.and(new Criteria(Column.getColumn("RequestTemplate_List","STATUS"),"ACTIVE",QueryConstants.EQUAL));

		}
		return criteria;
	}
	
	@Override
	protected void reorderCatalog(Long serviceID,JSONObject sortIndexJSON,String tableName, String ColumnName) throws Exception {

		// Works on a copy so the saved map stays untouched. The "1" entry is forced to "0", also
		// when it was null, so the parent reorders without account scope. Errors are logged and
		// not rethrown, and the saved map is restored in finally.
		HashMap hm = MSPThreadLocal.get();
		try {
			HashMap threadMap = new HashMap(hm);
			String accountId = (String) threadMap.get("1");
			if(!"0".equals(accountId)){
				threadMap.remove("1");
				threadMap.put("1","0");
				MSPThreadLocal.set(threadMap);
			}
			super.reorderCatalog(serviceID, sortIndexJSON, tableName, ColumnName);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception while reordering Service Categories", ex.getMessage());
			ex.printStackTrace();
		} finally {
			MSPThreadLocal.set(hm);
		}

	}
	/**
	 * A template that is not found under the current thread-local scope is looked up once more
	 * with an empty map, and the saved map is then put back.
	 */
	@Override
	public Row getTemplateRow(Long templateId) throws Exception{
		 HashMap mspThreadLocalMap=MSPThreadLocal.get();
		 Row templateRow = super.getTemplateRow(templateId);
		 if(templateRow == null){
			 MSPThreadLocal.set(new HashMap());
		 templateRow=super.getTemplateRow(templateId);
		 MSPThreadLocal.set(mspThreadLocalMap);
		 }
		 return templateRow;
	}
	
	/**
	 * For a request on a catalog template, the approval flags on the returned row are overwritten
	 * in memory with those of the request's account mapping, or of the default mapping when the
	 * fallback applies. Without a request id the parent row is returned as is.
	 */
	@Override
	public Row getTemplateRow(Long templateId, Long requestId)
			throws Exception {
		Row templateRow=super.getTemplateRow(templateId, requestId);
		
		if(requestId == null) {
		return templateRow;
	}
		Long accountId =MSPDeskUtil.getInstance().getWOAccountId(requestId);
		
		if(templateRow !=null && isCatalogTemplate(templateId)){
		DataObject templateMappingDO = getServiceTemplateDO(templateId, accountId);
		Row mappingRow = templateMappingDO.getRow("ServiceTempAccMapping");
		if (mappingRow != null) {
			templateRow.set("AUTOAPPROVAL", mappingRow.getBoolean("AUTOAPPROVAL"));
			templateRow.set("FIRSTRESPONSE", mappingRow.getBoolean("FIRSTRESPONSE"));
			templateRow.set("ALLSHOULDAPPROVE", mappingRow.getBoolean("ALLSHOULDAPPROVE"));
		}
		}
		return templateRow;
	}
	
	
	/**
	 * A "timer" search by a user with the HelpdeskConfig role gets the query unchanged. In the
	 * "admin" tab the same role widens scope to all accounts. A null account list means no
	 * narrowing is needed. Otherwise the template scope for those accounts is merged into the
	 * existing criteria.
	 */
	protected SelectQuery getModifiedSqlForRequestTemplate(SelectQuery sql,JSONObject listInfo) throws Exception {
		if(listInfo != null && listInfo.has("search_fields") && listInfo.optJSONObject("search_fields")!=null && listInfo.getJSONObject("search_fields").has("for")){
			String forParam = listInfo.getJSONObject("search_fields").getString("for");
			
			if("timer".equals(forParam)){
				if(ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
					return sql;
				}				
			}
		}
		
		boolean getAllAccounts = false;
		String tab_name = listInfo != null ? listInfo.optString("tab_name") : null;
		if (tab_name != null && tab_name.equals("admin")) {
			if (ServiceDeskUtil.getInstance().getUserId() != null) {
				if (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
					getAllAccounts = true;
				}
			}
		}
		Set accountList = getAccountList(getAllAccounts);
		if (accountList != null) {
		    MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
		    Criteria mspcriteria = mspRequestTemplateUtil.mergeTemplateScopeCriteria(sql.getCriteria(), accountList.toArray());
			sql.setCriteria(mspcriteria);
		}
		return sql;
	}

	/**
	 * A non-zero thread-local account gives a one-element set. For account 0 the set is all
	 * accounts, or only the user's. The result is null when that set equals the full account set.
	 * Example: user accounts {1,2} and all accounts {1,2,3} give {1,2}.
	 */
	private Set getAccountList(boolean getAllAccounts) throws Exception {
		Long accountId = MSPThreadLocal.getAccountId();
		Set accountSet = null;
		if (accountId.equals(0L)) {
			if (getAllAccounts) {
				accountSet = AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet();
			} else {
				accountSet = AccountUtil.getInstance().getAllAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()).keySet();
			}
			if (accountSet.equals(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet())) {
				return null;
			}
		} else {
			accountSet = new HashSet();
			accountSet.add(accountId);
		}
		return accountSet;
	}
	
	/**
	 * Appends an entry for the service with its name and an empty request_templates array, unless
	 * an element with the same id is already in the array.
	 */
	public void addServiceCategoryInJsonArray(Long serviceId, JSONArray serviceCategoryArray) throws Exception {
		
		for (int i = 0; i < serviceCategoryArray.length(); i++) {
			JSONObject category = serviceCategoryArray.getJSONObject(i);
			Long categoryId = category.getLong("id");
			if (categoryId.equals(serviceId)) {
				return;
			}
		}
		JSONObject serviceTemplateJson = new JSONObject();
		serviceTemplateJson.put("id", serviceId);
		serviceTemplateJson.put("name", getServiceName(serviceId));
		serviceTemplateJson.put("request_templates", new JSONArray());
		serviceCategoryArray.put(serviceTemplateJson);
	}
	
	@Override
	public boolean isCatalogTemplate(Long templateID)
			throws Exception {

		// While the parent runs, the thread-local map holds only "1" set to "0" and
		// forHelpDeskRole "true", and isUserBasedTemplatesNeeded is true. Afterwards the saved map
		// is restored and the flag is set to false rather than to its earlier value.
		HashMap resources = MSPThreadLocal.get();
		try {
			HashMap accMap = new HashMap();
			accMap.put("1", "0");
			accMap.put("forHelpDeskRole","true");
			MSPThreadLocal.set(accMap);
			MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded",true);
			return 	super.isCatalogTemplate(templateID);	
		} finally {
			MSPThreadLocal.set(resources);
			MSPCustomThreadLocal.set("isUserBasedTemplatesNeeded",false);
		}
	}
	
	@Override
	public JSONArray getTemplatesForCategory(Long serviceId, Boolean templateType, boolean applyScope,HashMap searchOption,Boolean activeOrInActive, ListInfo listInfo) throws Exception {
		// The "1" entry of the same map object is set to the associated_account value from the
		// search criteria, or null when there is none, for the parent call. The saved value is
		// written back in finally.
		HashMap mspThreadLocalMap = MSPThreadLocal.get();
		String persistentAccountId = (String) mspThreadLocalMap.get("1");
		try {
			String accountId = null;
			if(listInfo!=null && listInfo.getListInfo().has("search_criteria")) {
				JSONArray criteriaObjArray = listInfo.getListInfo().getJSONArray("search_criteria");
				for(int i=0; i<criteriaObjArray.length(); i++) {
					JSONObject criteriaObj = criteriaObjArray.getJSONObject(i);
					if("associated_account".equals(criteriaObj.getString("field"))) {
						accountId = criteriaObj.getString("value");
						break;
					}
				}
			}
			
			mspThreadLocalMap.put("1", accountId);
			MSPThreadLocal.set(mspThreadLocalMap);
			return super.getTemplatesForCategory(serviceId, templateType, applyScope, searchOption, activeOrInActive, listInfo);
		}finally{
		    mspThreadLocalMap.put("1", persistentAccountId);
			MSPThreadLocal.set(mspThreadLocalMap);
		}
	}
	
	/**
	 * The account ids come from the input's "account_ids", or else from the template's associated
	 * accounts through the API. Each element must carry an "id".
	 */
	public JSONArray getAccountsUserGroups(Object templateID ,JSONObject inputJson) throws Exception{
		ArrayList<Long> selectedACList=new ArrayList<>();
		Long templateId = (Long) templateID;
		JSONArray accountArr = inputJson.has("account_ids") ? inputJson.getJSONArray("account_ids") : getTemplateAccounts(templateId);
		if(accountArr.length()>0){
			int len = accountArr.length();
			for(int i=0; i<len; i++){
				JSONObject json = accountArr.getJSONObject(i);
				Long accountId = json.getLong("id");
				selectedACList.add(accountId);
			}
		}
		return getAccountsUserGroups(templateId,selectedACList);
	}
	
	/**
	 * Lists the non-super user groups mapped to the template for the given accounts. Each account
	 * with such a group is removed from the working list. Every remaining account then contributes
	 * all of its user groups. Example: accounts [1,2] with group G mapped for account 1 give G,
	 * followed by all groups of account 2.
	 */
	public JSONArray getAccountsUserGroups(Long templateID ,ArrayList accountList) throws Exception{
		JSONArray array = new JSONArray();
		ArrayList<Long> selectedACList=new ArrayList<>();
		selectedACList.addAll(accountList);
		SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("ServiceUserGroupMapping"));
		sq.addJoin(new Join("ServiceUserGroupMapping","UserGroupsAccMapping",new String[] {"USERGROUPID"},new String[] {"USERGROUPID"},Join.INNER_JOIN ));
		Criteria crit=new Criteria(Column.getColumn("UserGroupsAccMapping","ACCOUNTID"),selectedACList.toArray(),QueryConstants.IN);
		crit = crit.and(new Criteria(Column.getColumn("UserGroupsAccMapping","ISSUPERGROUP"),Boolean.FALSE,QueryConstants.EQUAL));
		crit =crit.and(new Criteria(Column.getColumn("ServiceUserGroupMapping","SERVICETEMPLATEID"),templateID,QueryConstants.EQUAL));
		sq.setCriteria(crit);
		sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping","*"));
		sq.addSelectColumn(Column.getColumn("ServiceUserGroupMapping","*"));
		DataObject dObj = DataAccessUtil.getInstance().get(sq);
		Iterator iter = dObj.getRows("UserGroupsAccMapping");
		while(iter.hasNext()){
			Row row = (Row)iter.next();
			Long accountId = (Long)row.get("ACCOUNTID");
			Long userGroupId = (Long) row.get("USERGROUPID");
			String userGroupName = (String) row.get("USERGROUPNAME");
			JSONObject ugJson = new JSONObject();
			ugJson.put("id", userGroupId);
			ugJson.put("name",userGroupName);
			ugJson.put("text",userGroupName);
			array.put(ugJson);
			if(selectedACList.indexOf(accountId)>-1){
				selectedACList.remove(selectedACList.indexOf(accountId));
			}
		}
		if(selectedACList.size()>0){
			Long[] accountsList = selectedACList.toArray(new Long[0]);
			DataObject dob = MSPUserGroupUtil.getInstance().getUsergroupsDOForAccounts(accountsList,null);
			if(dob.containsTable("UserGroupsAccMapping")){
				Iterator it = dob.getRows("UserGroupsAccMapping");
				while(it.hasNext()){
					Row row = (Row) it.next();
					Long ugID = (Long)row.get("USERGROUPID");
					String ugName = (String)row.get("USERGROUPNAME");
					JSONObject ugJson = new JSONObject();
		      		ugJson.put("id",ugID);
		      		ugJson.put("name",ugName);
		      		ugJson.put("text",ugName);
		      		array.put(ugJson);
				}
			}
		}
		
		return array;
	}
	
	/**
	 * Returns only the "id" values of the groups that getAccountsUserGroups returns, in the same
	 * order.
	 */
	public ArrayList getAccountsUserGroupsIds(Long templateId, ArrayList accounts) throws Exception{
		ArrayList userGrpList = new ArrayList();
		JSONArray userGrpArray = getAccountsUserGroups(templateId, accounts);
		for(int i=0; i< userGrpArray.length(); i++){
			JSONObject userGrpJson = userGrpArray.getJSONObject(i);
			userGrpList.add(userGrpJson.getLong("id"));
		}
		return userGrpList;
	}
	
	/**
	 * Returns null, meaning no restriction, under the SCP license or for the all-accounts view (0)
	 * by a system user or SDAdmin. Otherwise the result is an IN criteria over a subquery of the
	 * services that have in-scope templates. Account 0 uses the user's readable accounts, any
	 * other id uses that account alone, and null passes null accounts to the scope criteria.
	 */
	public Criteria getCriteriaForAccountBasedServiceCategories(Long accountId, Long userId) throws Exception{
		if(ServiceDeskUtil.isSCPLicense()){
			return null;
		}
		boolean isAllAccounts = Long.valueOf(0).equals(accountId);
		if((MSPDeskUtil.getInstance().isSystemUser(userId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) && isAllAccounts){
			return null;
		}
		SelectQueryImpl derivedColumnSql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		derivedColumnSql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
		derivedColumnSql.addJoin(new Join("ServiceDefinition","RequestTemplate_List",new String[] {"SERVICEID"},new String[] {"PARENT_SERVICE"},Join.INNER_JOIN));
		Object[] accounts = null;
		if(accountId != null){
			if(isAllAccounts){
				accounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId).toArray();
			}
			else{
				accounts = new Object[] {accountId};
			}
		}
		MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
	    Criteria accountCriteria = mspRequestTemplateUtil.getTemplateScopeCriteria(accounts);
	    derivedColumnSql.setCriteria(accountCriteria);
		DerivedColumn serviceIDColumn = new DerivedColumn("SERVICEID", derivedColumnSql);
		return new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIDColumn, QueryConstants.IN);
	}
	/**
     * Returns the accounts for a service template.
     * @param templateId - Template Id
     * @return JSONArray
     * @throws Exception
     */
    private JSONArray getTemplateAccounts(Long templateId) throws Exception {
        // Runs the v2 API GET operation for this template in-process and returns its
        // associated_accounts, or an empty array when the output has no request_template.
        SDPAPIForm apiForm = new SDPAPIForm();
        apiForm.setOperationName("GET");
        apiForm.setEntity("request_templates");
        apiForm.setEntityID(templateId);
        SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor("request_templates", apiForm);
        apiForm.setModuleExecutor(moduleExecutor);
        moduleExecutor.invokeOperation();
        JSONObject output = apiForm.getOutputJson();
        if(output.has("request_template")){
            return output.getJSONObject("request_template").getJSONArray("associated_accounts");
        }else{
            return new JSONArray();
        }
	}
    
    /**
     * Loads the active services with an empty thread local map.
     */
    @Override
    public DataObject getActiveServicesDO() throws Exception
	{
		HashMap mspThreadLocalMap=MSPThreadLocal.get();
		try
		{
			MSPThreadLocal.set(new HashMap());
			DataObject dob = super.getActiveServicesDO();				
			return dob;
		}
		finally
		{
			// Restored in finally, so the caller's map is back even when the parent call throws.
			MSPThreadLocal.set(mspThreadLocalMap);
				
		}	
	}
	
	/**
	 * Delete the Workflow/SLA/Approval levels for the templates and account mapping.
	 */
	public void deleteWorkflow(Long templateId, Object[] accountIds) throws Exception {
		// Matches mappings of the given accounts, and also of one template when templateId is
		// non-null.
		Criteria deleteCrit = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		if(templateId != null) {
			deleteCrit = deleteCrit.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		}		
		SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable("TempAccToApproveMapping"));
		subQuery.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "ESCALATETOID"));
		subQuery.addJoin(new Join("TempAccToApproveMapping", "ServiceTempAccMapping", new String[] { "TEMPACCMAPID" }, new String[] { "TEMPACCMAPID" }, Join.LEFT_JOIN));
		subQuery.setCriteria(deleteCrit);
		
		DerivedColumn derivedCol = new DerivedColumn("ESCALATETOID", subQuery);
		// Mediator rows are deleted through a subquery that joins stage rows to their mappings, so
		// this delete must run while the mapping rows still exist, before they are removed below.
		Criteria deleteCrit1= new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"), derivedCol, QueryConstants.IN);
        DataAccessUtil.getInstance().delete(deleteCrit1);
		
	    DataAccessUtil.getInstance().delete(deleteCrit);
	    
	}
}

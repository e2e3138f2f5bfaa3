/*
 * Extends the base project utility so that project queries, saves and field mappings carry an
 * account through the ProjectAccMapping table. Before an add or update, a requester's own account
 * id is stored in the thread-local map under key "1". The title-map query reads that key back and
 * hands it to modifyProjectScopeSQL, which joins ProjectAccMapping and narrows rows by account or
 * by membership. The other public helpers check whether a requester, site or department belongs to
 * an account, build member criteria from RequesterAccountMapping, and map project ids to account
 * ids.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProjectUtil extends ProjectUtil{
	
	private static MSPProjectUtil mspProjectUtil = null;
	private static Logger logger = Logger.getLogger(MSPProjectUtil.class.getName());
	
	/**
	 * The shared instance is created on the first call; synchronizing on the class ensures
	 * concurrent first callers all get the same object.
	 */
	public static synchronized MSPProjectUtil getInstance() throws Exception {
		if (mspProjectUtil == null) {
			mspProjectUtil = new MSPProjectUtil();
		}
		return mspProjectUtil;
	}
	
	@Override
	protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception 
	{
		SelectQuery sql = super.getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
		// The account id arrives as a string under key "1", which
		// setThreadLocalAccountforRequester fills only for requesters. It may be null, and
		// modifyProjectScopeSQL treats null or "0" as no requested account.
		String accId = (String) MSPThreadLocal.get().get("1");
		modifyProjectScopeSQL(sql, accId);
		return sql;
	}
	
	@Override
	public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) 
    		throws Exception{
		// This runs before the base save so the requester's account id is already in the
		// thread-local map for the rest of the work on this thread.
		setThreadLocalAccountforRequester();
			super.updateProjectToDB(dob, presentForm, request);
	}

	@Override
	public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) 
		throws Exception{
			setThreadLocalAccountforRequester();
			return super.addProjectToDB(projectForm, request);
	}
	
	@Override
	public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
		dob =  super.ignoreNullEntries(dob, projectForm);
			
		MSPProjectForm mspprojectForm = (MSPProjectForm) projectForm;
		if(mspprojectForm.getAccountId() == null)
		{
				// A form without an account drops every ProjectAccMapping row from the data
				// object. The cast above assumes an MSPProjectForm and throws ClassCastException
				// for any other form type.
				dob.deleteRows("ProjectAccMapping", null);
		}
		return dob;
	}

	/**
	 * Only requesters are affected: their account from AccountUtil is stored as a decimal string,
	 * matching the string form the title-map query reads back. A null account id would throw
	 * NullPointerException when unboxed for Long.toString.
	 */
	private void setThreadLocalAccountforRequester() throws Exception {
		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(UserAdminUtil.getInstance().isRequester(loggedInUserId)){
			HashMap map = MSPThreadLocal.get();
			Long accId = AccountUtil.getInstance().getRequesterAccount(loggedInUserId);
			map.put("1",Long.toString(accId));
			MSPThreadLocal.set(map);
		}
	}

/**
 * The inner join is added only when ProjectAccMapping is not already in the query, so repeated
 * calls do not duplicate it; the inner join drops projects that have no mapping row. The criteria
 * then take one of three paths. A technician with a non-null, non-"0" account sees only that
 * account's projects. Otherwise, a user without view-all permission sees projects they are a
 * member of or whose account is among their accounts. Anyone else keeps the existing criteria.
 * Example: a technician with accId "12" gets ACCOUNTID = 12 merged in.
 */
public void modifyProjectScopeSQL(SelectQuery sql, String accId) throws Exception
	{
		Criteria crit = sql.getCriteria();
		ArrayList tableList = (ArrayList) sql.getTableList();
		if(!tableList.contains(Table.getTable("ProjectAccMapping"))){
				sql.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.INNER_JOIN));
		}
		if(ServiceDeskUtil.getInstance().isTechnician() && accId!=null && !"0".equals(accId)){
			//for technicians with a requested account, restrict to the projects of that account
			Criteria projectCrit = new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),new Long(accId),QueryConstants.EQUAL);
			crit = APIFrameworkUtil.mergeCriteria(crit, projectCrit);
		} else {
			//without access to view all projects, restrict to the projects the user is a member of or that belong to the user's accounts
			if(!MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects())
			{
			// Member project ids are read with a separate query up front, so the outer criteria
			// uses a literal IN list rather than a subquery.
			List pid = DBUtilities.getInstance().getResultVector("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "USERID"), ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), QueryConstants.EQUAL), "PROJECTID");
			Criteria userCrit =  new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"),pid.toArray(), QueryConstants.IN);
			userCrit =userCrit.or(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"),AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).toArray(),QueryConstants.IN));
			crit = APIFrameworkUtil.mergeCriteria(crit, userCrit);
			}
		}
		sql.setCriteria(crit);
	}
/**
 * This API will return the ProjectId to AccountId mapping of the given projects
 * @param projectIDArr - This is a Long Array of ProjectId
 * @throws Exception 
 */
public HashMap<Long, Long> getProjectAccountDMap( Long[] projectIDArr) throws Exception {
	
	// Projects without a mapping row are absent from the result. If a project has several rows,
	// the last row read wins.
	HashMap<Long, Long> projectAccountIdMap = new HashMap<Long, Long>();
	Long projectId = null;
	Long accountId = null;

	SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
	sql.addSelectColumn(new Column("ProjectAccMapping","PROJECTID"));
	sql.addSelectColumn(new Column("ProjectAccMapping","ACCOUNTID"));

	Criteria cri =  new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectIDArr , QueryConstants.IN);
	sql.setCriteria(cri);

	// A null data object leaves the map empty rather than failing.
	DataObject projectDO = DataAccessUtil.getInstance().get(sql);
	if(projectDO != null)
	{	
		Iterator projRowItr =  projectDO.getRows("ProjectAccMapping");
		while(projRowItr.hasNext())
		{		
			Row projRow = (Row) projRowItr.next();
			projectId = (Long) projRow.get("PROJECTID");
			accountId = (Long) projRow.get("ACCOUNTID");
			projectAccountIdMap.put(projectId,accountId);
		}
	}
	return projectAccountIdMap;	
}

	@Override
	public Hashtable getProjectDBTOJForm() throws Exception{
		Hashtable dbToJForm = super.getProjectDBTOJForm();
		// Maps the mapping table's account column to the form property AccountId, so loaded
		// projects carry their account.
		dbToJForm.put("ProjectAccMapping:ACCOUNTID", "AccountId");
		return dbToJForm;
	}
	
	@Override
	public SelectQueryImpl getProjectSelectQuery()throws Exception{
		SelectQueryImpl projectDetailsQuery = super.getProjectSelectQuery();
		// Unlike the inner join in modifyProjectScopeSQL, this left join keeps projects that have
		// no account mapping; their ProjectAccMapping columns come back empty.
		projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[]{"PROJECTID"}, new String[]{"PROJECTID"}, Join.LEFT_JOIN));
		projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
		return projectDetailsQuery;
	}

	/**
	 * Returns the account-aware form type, which the cast in ignoreNullEntries depends on.
	 */
	public ProjectForm getProjectForm() {
		logger.log(Level.INFO, "MSPPrjectForm");
		return new MSPProjectForm();
	}
	
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID) throws Exception
	{
		// Defaults to excluding account technicians; the three-argument overload then defaults
		// allow_All_MSP_Users to false.
		return validateRequesterAndAccount(requesterID, accountID, false);
	}
	
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs) throws Exception
	{
		return validateRequesterAndAccount(requesterID, accountID, includeAccountTechs, false);
	}
	/**
	 * The checks run in order and stop at the first match: the requester's own account equals
	 * accountID; or allow_All_MSP_Users is set and the requester's account is the MSP
	 * organization; or includeAccountTechs is set and the user is a technician associated with the
	 * account. A null id gives false. Example: a requester in account 5 checked against account 7
	 * with both flags false gives false.
	 */
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs, boolean allow_All_MSP_Users) throws Exception
	{
		boolean isValid = false;
		
		if(requesterID != null && accountID != null)
		{
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
			if(accountID.equals(requesterAccount))
			{
				isValid = true;
			}
			else if(allow_All_MSP_Users && AccountUtil.getInstance().getMSPOrganization().equals(requesterAccount))
			{
				isValid = true;
			}
			else if(includeAccountTechs){
				if(MSPUserAPIUtil.getInstance().isTechAssociatedWithAccount(accountID, requesterID)){
					isValid = true;
				}
			}
		}
		
		return isValid;
	}
	
	public boolean validateAccountAndSite(Long siteID, Long accountID)  throws Exception
	{
		boolean isValid = false;
		
		if(siteID != null && accountID != null)
		{
			// The result is true only when the site's account equals accountID; a null site or
			// account id gives false.
			Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
			if(accountID.equals(siteAccountID))
			{
				isValid = true;
			}
		}
		
		return isValid;
	}
	
	public boolean validateAccountAndDepartment(Long deptID, Long accountID) throws Exception
	{
		boolean isValid = false;
		
		if(deptID != null && accountID != null)
		{
			// Fetches the department ids of this single account and tests membership with
			// contains; a null department or account id gives false.
			List accountDeptList = MSPDeskUtil.getInstance().getDepartmentIDsForAccounts(new Long[]{accountID});
			
			if(accountDeptList.contains(deptID))
			{
				isValid = true;
			}
		}
		
		return isValid;
	}

	
	/**
	 * Returns the DEPTID of the first department of the account whose DEPTNAME equals deptName, or
	 * null when none matches. accountID is not null-checked here.
	 */
	public Long getDeptIDWithAccountIDandDeptName(Long accountID, String deptName) throws Exception
	{
		Long deptID = null;
		
		DataObject accDeptDO = MSPDeskUtil.getInstance().getDepartmentsForAccountsDO(new Long[]{accountID});
		
		Iterator itr = accDeptDO.getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL));
		
		if(itr.hasNext())
		{
			Row deptRow = (Row) itr.next();
			deptID = (Long)deptRow.get("DEPTID");
		}
		
		return deptID;
	}
	public Criteria getProjectMemberCriteria(Long projectId) throws Exception
	{
		//users of the project's account, plus users of the MSP organization
		Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);			
		Criteria accountCri = new Criteria(  Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);		
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		// When the project already belongs to the MSP organization, the second clause would repeat
		// the same condition, so it is added only for other accounts. Example: a project in
		// account 9 with MSP organization 1 gives ACCOUNTID = 9 OR ACCOUNTID = 1.
		if(!mspAccountID.equals(projectAccountID))
		{
			accountCri = accountCri.or(new Criteria( Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL));
		}
		return accountCri;
	}

	public Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception
	{
		Criteria accountCri = getProjectMemberCriteria(projectID);
		
		// The account criteria become a subquery on RequesterAccountMapping, so matching SDUser
		// rows are resolved inside the outer query instead of through a separately loaded id list.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		subQuery.setCriteria(accountCri);
		
		DerivedColumn dc = new DerivedColumn("USERID", subQuery);		
		Criteria subCri = new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
		
		return subCri;
	}
	
	public boolean isUserAllowedForSite(Long siteID) throws Exception
	{
		// True only when the current API user's site map has siteID as a key.
		Map userPermittedSites = ServiceDeskUtil.getInstance().getUserSites(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		return userPermittedSites.containsKey(siteID);
	}
}

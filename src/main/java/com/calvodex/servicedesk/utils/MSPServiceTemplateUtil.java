/*
 * Adapts service template handling to multiple accounts, keyed by account ids and the MSP
 * organization. Approval settings are copied per account, and the SITEID field becomes mandatory
 * in work order field lists. Approver queries are narrowed to sites that map to the relevant
 * accounts. getServiceApproverDetails and the JSON getAccountApprovers both build an account array
 * and pass it to getAccountApprovers(Long[]). That method lists org roles first, then the users
 * from the overridden getServiceApproverSQL, so the requester filter there applies as well. Stage
 * approvers are looked up per account before falling back to the parent class, and a single lazily
 * created instance is shared via getInstance.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPSCSLAAssociationUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.workorder.approval.util.MSPRequestMLAUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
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

public class MSPServiceTemplateUtil extends ServiceTemplateUtil {

	private MSPServiceTemplateUtil() {

	}

	private static final Logger LOGGER = Logger.getLogger(MSPServiceTemplateUtil.class.getName());

	private static MSPServiceTemplateUtil INSTANCE = null;

	public static synchronized MSPServiceTemplateUtil getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new MSPServiceTemplateUtil();
		}
		return INSTANCE;
	}

	public void copyApprovalDetails(Long templateId, Long copyTemplateId, boolean is_incident_to_service) throws Exception {
		// Each account already mapped to the copy template gets the source template's approval
		// settings for that same account.
		List accounts = MSPDeskUtil.getInstance().getAccountsForItem(copyTemplateId.toString(), "ServiceTempAccMapping", "TEMPLATEID", "ACCOUNTID");
		if (MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId)) {
			// A null entry stands for the default (account-less) configuration; it is queried with
			// a null ACCOUNTID and written back as account "0".
			accounts.add(null);
		}
		int size = accounts.size();
		for (int i = 0; i < size; i++) {
			Long slaId = null;
			boolean isAutoApproval = false;
			boolean isAllShouldApprove = false;
			boolean isFirstResponse = false;
			boolean isAssignTechIfApproved = false;
			HashMap selectedApproversMap = new HashMap();
			HashMap<String, String[]> stageApproval = new HashMap();
			// When an incident template becomes a service template, no service mapping row is
			// read. SLA stays null, every flag false and stageApproval empty, but approval level
			// names are still copied.
			if (!is_incident_to_service) {
				Criteria c = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL);
				c = c.and(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accounts.get(i), QueryConstants.EQUAL);
				DataObject tempAccDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping", c);
				Row tempRow = tempAccDO.getRow("ServiceTempAccMapping");
				slaId = (Long) tempRow.get("SLAID");
				// These casts unbox, so each flag column must hold a non-null Boolean.
				isAutoApproval = (Boolean) tempRow.get("AUTOAPPROVAL");
				isAllShouldApprove = (Boolean) tempRow.get("ALLSHOULDAPPROVE");
				isFirstResponse = (Boolean) tempRow.get("FIRSTRESPONSE");
				isAssignTechIfApproved = (Boolean) tempRow.get("ASSIGNTECHIFAPPROVED");
				selectedApproversMap = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(templateId.toString(), String.valueOf(accounts.get(i)));
				stageApproval = new HashMap();
				// Keys are Long because the approver map is keyed by Long stage numbers, and an
				// Integer key would not match. Stages 1 to 5 are scanned, so a stage 2 list
				// ["5","7"] becomes "Stage2Approval" -> {"5","7"}.
				Long j = 1l;
				while (j <= 5l) {
					List<String> selApprList = (List<String>) selectedApproversMap.get(j);
					if (selApprList != null) {
						stageApproval.put("Stage" + j + "Approval", (selApprList.toArray(new String[0])));
					}
					j = j + 1l;
				}
			}
			DataObject templateConfiguredApprsDO = DataAccessUtil.getInstance().get(MSPRequestMLAUtil.getInstance().getTempConfiguredApproverSQ(templateId, (Long) accounts.get(i)));
			HashMap<Integer, String> levelNames = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
			MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(accounts.get(i) != null ? accounts.get(i).toString() : "0", copyTemplateId.toString(), slaId, isAutoApproval, isAllShouldApprove, isFirstResponse, isAssignTechIfApproved, stageApproval, levelNames, Boolean.FALSE);
		}
	}

	@Override
	public ArrayList getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode) throws Exception {
		// Only the SITEID field is altered; every other field is returned as the parent built it.
		ArrayList<FieldDetail> fields = super.getWorkOrderFieldDetails(request, requestTemplate, userType, woID, mode, woPersonality, isArchiveMode);
		int fieldsSize = fields.size();
		for (int i = 0; i < fieldsSize; i++) {
			FieldDetail field = fields.get(i);
			if ("SITEID".equals(field.getName())) {
				field.setMandatory(true);
			}
		}
		return fields;
	}

	@Override
	public SelectQuery getServiceApproverSQL() throws Exception {
		SelectQuery sq = super.getServiceApproverSQL();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Requesters only see approvers whose department site maps to their own account or the MSP
		// organization, through a left join from DepartmentDefinition.SITEID to
		// AccountSiteMapping.
		if (UserAdminUtil.getInstance().isRequester(userId)) {
			Long[] accountIds = { AccountUtil.getInstance().getRequesterAccount(userId), AccountUtil.getInstance().getMSPOrganization() };
			sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
			Criteria mspCriteria = sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
			sq.setCriteria(mspCriteria);
		}
		return sq;
	}

	public LinkedHashMap<String, Map<String, String>> getServiceApproverDetails() throws Exception {
		// With no account in the thread-local context, the MSP organization alone is used.
		Long accountId = MSPThreadLocal.get().isEmpty() ? null : MSPThreadLocal.getAccountId();
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		if (accountId == null) {
			accountId = mspAccountId;
		}
		Long[] accArray;
		// The MSP organization is added as a second id when the check finds it distinct from the
		// account; otherwise the array holds one id.
		if (mspAccountId != accountId) {
			accArray = new Long[] { accountId, mspAccountId };
		} else {
			accArray = new Long[] { accountId };
		}
		return getAccountApprovers(accArray);
	}

	/**
	 * Converts the approver map to [{"users":[...]},{"org_roles":[...]}], where each entry has
	 * "id" and "name" and users also carry "email_id".
	 */
	public JSONArray getAccountApprovers(Long accountId) throws Exception {
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		Long[] accArray;
		if (mspAccountId != accountId) {
			accArray = new Long[] { accountId, mspAccountId };
		} else {
			accArray = new Long[] { accountId };
		}
		Map serviceApproverList = getAccountApprovers(accArray);
		Set<Map.Entry<String, HashMap>> entrySet = serviceApproverList.entrySet();
		JSONArray roles = new JSONArray();
		JSONArray users = new JSONArray();
		JSONObject optionJSON = new JSONObject();
		JSONArray optionsJSONArr = new JSONArray();
		for (Map.Entry<String, HashMap> entry : entrySet) {
			optionJSON = new JSONObject();
			String id = entry.getKey();
			// Role keys carry the "_orgRoleId" suffix added by getAccountApprovers, so
			// "12_orgRoleId" yields id "12".
			int index = id.indexOf("_orgRoleId");
			if (index != -1) {
				id = id.substring(0, index);
				optionJSON.put("id", id);
				optionJSON.put("name", entry.getValue().get("NAME"));
				roles.put(optionJSON);
			} else {
				optionJSON.put("id", entry.getKey());
				optionJSON.put("name", entry.getValue().get("NAME"));
				// A user without an email id has only the department in brackets.
				String email = "".equals(entry.getValue().get("EMAILID")) ? "" : (String) entry.getValue().get("EMAIL");
				if (!"".equals(email)) {
					int index1 = email.indexOf("[");
					int index2 = email.indexOf("]");
					email = email.substring(index1 + 1, index2);
				}
				optionJSON.put("email_id", email);
				users.put(optionJSON);
			}
		}
		JSONObject rolesJSON = new JSONObject();
		JSONObject usersJSON = new JSONObject();
		rolesJSON.put("org_roles", roles);
		usersJSON.put("users", users);
		optionsJSONArr.put(usersJSON);
		optionsJSONArr.put(rolesJSON);
		return optionsJSONArr;
	}

	/**
	 * Builds an ordered map of org roles, keyed "<roleId>_orgRoleId", followed by users, keyed by
	 * user id. The suffix keeps role keys distinct from user keys. Any exception is printed and
	 * swallowed, so callers may get roles without users, or an empty map.
	 */
	public LinkedHashMap<String, Map<String, String>> getAccountApprovers(Long[] accArray) throws Exception {
		RoleUtils roleUtil = RoleUtils.getInstance();
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		LinkedHashMap<String, Map<String, String>> approversList = new LinkedHashMap();
		DataSet serviceApprsDs = null;
		try {
			Long requesterId = sdUtil.getUserId();

			DataObject orgRolesDO = getOrgRoles();
			ArrayList accMgrPocRoleIds = new ArrayList();
			accMgrPocRoleIds.add(MSPDeskUtil.getInstance().getAccountManagersRoleId());
			accMgrPocRoleIds.add(MSPDeskUtil.getInstance().getPointOfContactRoleId());
			// Account manager and point-of-contact roles are excluded from the approver list.
			Criteria orgRolesCriteria = new Criteria(Column.getColumn("OrgRoles", "ORGROLEID"), accMgrPocRoleIds.toArray(), QueryConstants.NOT_IN);

			Iterator<Row> orgRoleItr = orgRolesDO.getRows("OrgRoles", orgRolesCriteria);
			while (orgRoleItr.hasNext()) {
				Row orgRoleRow = orgRoleItr.next();
				Long roleId = (Long) orgRoleRow.get("ORGROLEID");
				String roleName = (String) orgRoleRow.get("ORGROLENAME");
				String roleDetails = "";
				if ("Requester".equalsIgnoreCase(sdUtil.getUserType())) {
					String associatedEntity = (String) orgRoleRow.get("ASSOCIATEDENTITY");
					List<Map<String, Object>> orgRoleUsers = roleUtil.getAssociatedUsers(roleId, roleName, associatedEntity, requesterId);
					if (orgRoleUsers != null) {
						for (Map<String, Object> userDetails : orgRoleUsers) {
							String userName = (String) userDetails.get("FIRST_NAME");
							String email = (String) userDetails.get("EMAILID");
							String deptName = (String) userDetails.get("DEPTNAME");
							roleDetails += " [" + userName + "]";
							if (email != null && !"".equals(email)) {
								roleDetails += " [" + email + "]";
							}
							if (deptName != null) {
								roleDetails += " [" + deptName + "]";
							}
						}
					}
				}
				Map<String, String> role = new HashMap(2);
				role.put("NAME", roleName);
				role.put("EMAIL", roleDetails);
				approversList.put(roleId + "_orgRoleId", role);
			}

			SelectQuery sq = getServiceApproverSQL();
			Long userId = ServiceDeskUtil.getInstance().getUserId();
			String allowedUsers = GlobalConfigUtil.getInstance().getGlobalConfigValue("AllowedUsers", "ApprovalRestriction");
			// If the user is not a requester and approvers are restricted, limit them to the given accounts' sites
			if (!UserAdminUtil.getInstance().isRequester(userId) && !"AllUsers".equals(allowedUsers)) {
				sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] { "SITEID" }, new String[] { "SITEID" }, Join.LEFT_JOIN));
				Criteria mspCriteria = sq.getCriteria().and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accArray, QueryConstants.IN));
				sq.setCriteria(mspCriteria);
			}
			LinkedHashMap tempHashMap = null;
			LOGGER.log(Level.INFO, "Database Connection is requested : getAccountApprovers ");
			// The transformer reads each result row into NAME, EMAIL (bracketed email and
			// department) and EMAILID; the JSON variant uses EMAILID to spot users without an
			// email.
			tempHashMap = (LinkedHashMap) SDQueryExecutor.execQuery(sq, new SDQueryExecutor.SDDataSetTransformer<LinkedHashMap>() {
				@Override
				public LinkedHashMap transform(DataSet serviceApprsDs) throws SQLException {
					LinkedHashMap<String, Map<String, String>> tempApproversList = new LinkedHashMap();
					while (serviceApprsDs.next()) {
						Long approverUserId = serviceApprsDs.getAsLong("USER_ID");
						String userName = (String) serviceApprsDs.getValue("FIRST_NAME");
						String email = (String) serviceApprsDs.getValue("EMAILID");
						String deptName = (String) serviceApprsDs.getValue("DEPTNAME");
						String details = "";
						if (email != null && !"".equals(email)) {
							details += " [" + email + "]";
						}
						if(deptName != null) {
							details += " [" + deptName + "]";
						}
						Map<String, String> approver = new HashMap(2);
						approver.put("NAME", userName);
						approver.put("EMAIL", details);
						approver.put("EMAILID", email != null ? email : "");
						tempApproversList.put(approverUserId.toString(), approver);
					}
					return tempApproversList;
				}
			});
			// Adding users after the roles keeps the roles first in the map's iteration order.
			approversList.putAll(tempHashMap);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return approversList;
	}

	/*
	 * For requesters, only the approvers assigned to their account are returned.
	 */
	@Override
	public List<String> getApproversForService(Long serviceID, int stageId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Non-requesters pass account "0", which sends the lookup straight to the parent class.
		Long accountId = 0l;
		if (UserAdminUtil.getInstance().isRequester(userId)) {
			accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		}
		return getApproversForService(serviceID, stageId, accountId.toString());
	}

	public List<String> getApproversForService(Long serviceID, int stageId, String accID) throws Exception {
		HashMap serviceApprs;
		List<String> approversForService;
		// The stage number is cast to long because the selected approver map is keyed by Long. A
		// missing account map or an empty stage falls through to the parent lookup.
		if(!"0".equals(accID)){
			approversForService = new ArrayList<String>(5);
			ServiceDeskUtil.getInstance().getUserId();
			serviceApprs = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), accID);
			if (serviceApprs != null) {
				approversForService = (ArrayList) serviceApprs.get((long) stageId);
				if (approversForService != null) {
					return approversForService;
				}
			}
		}
		return super.getApproversForService(serviceID, stageId);
	}
/**
 * Scopes the service template SLA associations to the thread's account when it is set and
 * non-zero, and otherwise to every account of the given user.
 */
public DataObject getServiceTemplateSLAAssociationsForMSP(Long userId) throws Exception{

    SelectQuery query = MSPRequestTemplateCacheUtil.getInstance().getServiceTemplateSLAAssociationsSQL();
    Long accountId = AccountThreadLocal.getAccountId();
    ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
    MSPSCSLAAssociationUtil mspRequestTemplateUtil = MSPSCSLAAssociationUtil.getInstance();
    Criteria crit = mspRequestTemplateUtil.mergeTemplateScopeCriteria(query.getCriteria(), accountId != null && accountId != 0 ? new Long[]{accountId} : userAccounts.toArray());
    query.setCriteria(crit);
    return ResourcesUtil.getInstance().get(query);
}
	 /**
	  * Keeps only the user groups that belong to the requester's account; the passed list itself
	  * is changed by retainAll and returned. Map keys are parsed through toString, so any key type
	  * whose text is a number works.
	  */
	 public List<Long> filterReqAccUgs(Long userId, List<Long> assnUserGroups) throws Exception{
    	Long userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
    	Map accountuserGrpsMap = MSPUserGroupUtil.getInstance().getUsergroupsForAccounts(new Long[]{userAccount});
    	List<Long> accountuserGrps =  new ArrayList<Long>();
    	Iterator iter = accountuserGrpsMap.keySet().iterator();
		while (iter.hasNext()) {
    		Long acc = Long.valueOf(iter.next().toString());
    		accountuserGrps.add(acc);
    	}
    	assnUserGroups.retainAll(accountuserGrps);
    	return assnUserGroups;
	}
}

/*
 * Adds account rules to release handling. validateUserForUserType runs the base check where it
 * applies, then requires a role user to fit the release's account or, for a template, at least one
 * of the template's associated accounts; validateRoleUsersWithAccount is the shared test.
 * appendReleaseAssociationCriteria limits associated records to the base entity's account plus the
 * MSP organization. getReleaseAccountId reads a release's account through the API layer. The
 * nested holder builds the instance on the first getInstance call.
 */
package com.calvodex.servicedesk.release.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  
 *  class which contains methods related to MSP enabled Release Module
 *  
 */

public class MSPReleaseUtil extends ReleaseUtil {
	
	public static final Logger LOGGER = Logger.getLogger(MSPReleaseUtil.class.getName());
	
	/**
	 * Lazy initialization of the Singleton Instance of this Class
	 */
	private static class InstanceHolder {
		public static final MSPReleaseUtil INSTANCE = new MSPReleaseUtil();
	}
	
	public static MSPReleaseUtil getInstance() {
		return InstanceHolder.INSTANCE;
	}

	@Override
	public void validateUserForUserType(String userType, JSONObject user, String roleName, JSONObject releaseobj, JSONObject templateJSON) throws Exception {
		
		boolean isTemplateCase = templateJSON != null;
		// Outside template mode the base check always runs. With a template it runs here only for
		// SDRM, and again below for SGT or ST users when a site is given.
		if ( ( ! isTemplateCase ) || ("SDRM".equals(userType)) ) {
			super.validateUserForUserType(userType, user, roleName, releaseobj, templateJSON);
		}
		
		if( isTemplateCase) {
			/**
			 * Validate input site id and site group against template site only if the user type is SGT or ST
			 */
			if ( releaseobj.has("site") && (! releaseobj.isNull("site")) && ("SGT".equals(userType) || "ST".equals(userType))) {
				super.validateUserForUserType(userType, user, roleName, releaseobj, templateJSON);
			}
			else {
				// Each associated account is tried in order, and the loop stops at the first one
				// that accepts the user. Reaching itr == len means none did, while an empty list
				// skips the check. Example: with accounts [3, 8] where only 8 accepts the user,
				// the loop stops at index 1 and no exception is thrown.
				JSONArray tempAccounts = templateJSON.getJSONArray("associated_accounts");
				int len = tempAccounts.length();
				if(len > 0) {
					Long userID = user.getLong("id");
					boolean isAllUserRole = "ALL".equals(userType);
					int itr=0;
					while(itr<len) {
						JSONObject accountJSON = tempAccounts.getJSONObject(itr);
						if(validateRoleUsersWithAccount(isAllUserRole, userID, accountJSON)) {
							break;
						}
						itr++;
					}
					
					if(itr == len) {
						LOGGER.log(Level.SEVERE, "{0} compatiblity failed for userID : {1} for release tempID : {2}", new Object[] {roleName, userID, templateJSON.getLong("id")});
						throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, roleName);
					}
				}
			}
		}
		else {
			Long userID = user.getLong("id");
			
			boolean isAllUserRole = "ALL".equals(userType);
			// Without a template, only ALL and SDRM user types are checked against the release's
			// own account.
			if ((isAllUserRole || "SDRM".equals(userType)) && (! validateRoleUsersWithAccount(isAllUserRole, userID, releaseobj.getJSONObject("account")))) {
				throw new SDPAPIException("common.calendar.invalidinputvalue", 4001, roleName);
			}
		}
	}
	
	/**
	 * The first clause applies only to ALL roles: the user must be a requester of the account or a
	 * technician associated with it. The second clause applies to every role and passes when the
	 * user is not a restricted technician for the account.
	 */
	public boolean validateRoleUsersWithAccount(boolean isAllUserRole, Long userID, JSONObject accountJSON) throws Exception {
		Long accountID = accountJSON.getLong("id");
		
		return (isAllUserRole && MSPProjectUtil.getInstance().validateRequesterAndAccount(userID, accountID, true))
										|| (! AccountUtil.getInstance().isTechRestrictedForAccount(accountID, userID));
	}
	
	public Long getReleaseAccountId(Long releaseId) throws Exception {
		// Fetches the release through the API layer and reads release.account.id. A missing
		// account object makes getJSONObject throw a JSONException.
		APIResult apiResult = SDPAPIUtil.invokeAPICall("release", releaseId, EntityOperation.GET, null, null, null, 
				null, true, true, false, null, false, null, false).result;

		JSONObject result = apiResult.getResultJSON(EntityOperation.GET);
		LOGGER.log(Level.FINE, "releaseId = {0}, result = {1}", new Object[]{releaseId, result});

		JSONObject releaseJSON = result.getJSONObject("release");
		JSONObject accountJSON = releaseJSON.getJSONObject("account");
		Long releaseAccountId = accountJSON.getLong("id");

		LOGGER.log(Level.INFO, "releaseId = {0}, releaseAccountId = {1}", new Object[]{releaseId, releaseAccountId});
		return releaseAccountId;
	}
	
	public Criteria appendReleaseAssociationCriteria(Criteria baseCrit, Entity baseEnt, Entity referEnt, Long entityID) throws Exception {
		Long baseEntityAccountID = MSPDeskUtil.getInstance().getEntityAccountID(baseEnt.getName(), entityID);
		Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
		// When the base entity belongs to the MSP organization, the base criteria is returned
		// unchanged, even when it is null.
		if(baseEntityAccountID.equals(mspAccountId)){
			LOGGER.log(Level.FINE, "baseCrit = " + baseCrit);
			return baseCrit;
		}
		
		String referEntityName = referEnt.getName();

		Long[] allowedAccountList = new Long[]{baseEntityAccountID, mspAccountId};
		Criteria mspCrit;
		
		// Releases hold ACCOUNTID directly. Other entity types are filtered through a subquery on
		// the table holding their account field, which selects identifiers whose account is
		// allowed. Example: base account 6 with MSP organization 1 allows accounts {6, 1}.
		if("release".equals(referEntityName)){
			mspCrit = new Criteria(Column.getColumn("ReleaseDetails", "ACCOUNTID"), allowedAccountList, QueryConstants.IN);
		} else {
			Field accountField = referEnt.getFieldByName("account");
			String accountFieldTableName = accountField.getTableName();
			
			Field referEntityIdField = referEnt.getIdentifierField();
			String referIdFieldColumnName = referEntityIdField.getColumnName();

			SelectQuery subQuery = new SelectQueryImpl(Table.getTable(accountFieldTableName));
			subQuery.addSelectColumn(Column.getColumn(accountFieldTableName, referIdFieldColumnName));
			subQuery.setCriteria(new Criteria(
					Column.getColumn(accountFieldTableName, accountField.getColumnName()),
					allowedAccountList, QueryConstants.IN));
			LOGGER.log(Level.FINE, "subQuery = " + subQuery);
			
			DerivedColumn dc = new DerivedColumn(referIdFieldColumnName, subQuery);
			mspCrit = new Criteria(Column.getColumn(referEntityIdField.getTableName(), referIdFieldColumnName), dc, QueryConstants.IN);
		}
		
		// A null base criteria yields the account criteria alone; otherwise the two are ANDed.
		if(baseCrit != null){
			mspCrit = baseCrit.and(mspCrit);
		}
		
		LOGGER.log(Level.FINE, "mspCrit = " + mspCrit);
		return mspCrit;
	}

	@Override
	public HashMap<String, String> getReleaseVariables(ResourceBundle bnd, String notificationType, boolean forSubject) {
		HashMap<String, String> variableMap = super.getReleaseVariables(bnd, notificationType, forSubject);
		// Adds the account-name placeholder, mapped to its localized label, to the base variables.
		variableMap.put("${account.name}", bnd.getString("sdp.msp.common.account"));
		
		return variableMap;
	}

}

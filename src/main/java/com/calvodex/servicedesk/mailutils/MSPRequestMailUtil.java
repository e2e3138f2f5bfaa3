/*
 * Extends mail-to-request handling with account and site resolution for a multi-account desk. When
 * a mail arrives, setAdditionalPropertiesInWOBean stores an account matched from the To/Cc
 * addresses in the bean under "mailAddressBasedAccount". Later, removeExtraFieldsInBean runs
 * setAccountForMailBean, which picks the final account and site from parsed mail fields, the
 * requester's site, that stored address account or license-dependent defaults, and then drops the
 * temporary key. The overrides add account checks to template choice, site-from-group selection
 * and replies, where getWODOFromParentID uses global config to decide whether the sender may reach
 * the parent request. One instance is shared through a holder class, and requestAccountReason is
 * instance state that is set on an address match and cleared when read.
 */
package com.calvodex.servicedesk.mailutils;

import com.adventnet.mspdesk.servlet.util.MSPRequestOperationUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPRequestMailUtil extends RequestMailUtil{
    
    private static Logger logger = Logger.getLogger(MSPRequestMailUtil.class.getName());
    /**
     * Set by getMailAddressBasedAccount(IncomingMail) when To/Cc addresses yield a permitted
     * account; getRequestAccountReason hands out a copy and resets it to null, so each set value
     * is read at most once.
     */
    private JSONObject requestAccountReason = null;

    /**
     * Holder idiom: the static block runs when getInstance first touches this class. It prefers
     * the class configured under "REQUEST_MAIL_UTIL" and only builds a plain instance when that
     * lookup returns null.
     */
    private static class ObjectHolder {

	public static MSPRequestMailUtil instance;

	static {

	    try {
		ServiceDeskUtil.getInstance();
		// The configured class must be this type or a subclass; a ClassCastException or any other
		// exception is caught below, which leaves instance null.
		instance = (MSPRequestMailUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_MAIL_UTIL", null);
        if (instance == null) {
            instance = new MSPRequestMailUtil();
        }
	    } catch (Exception ex) {
		logger.log(Level.SEVERE, "Unable to instantiate class for RequestMailUtil:", ex);
	    }

	}

    }

    /**
     * Returns null when the holder's static block ended in an exception.
     */
    public static MSPRequestMailUtil getInstance() {
	return ObjectHolder.instance;
    }
    
    
    /**
     * The parent gets the first chance at every field, and only fields it leaves unhandled reach
     * the account checks. "account" (a name) and "ACCOUNTID" (an id) are matched
     * case-insensitively, and both merge into any account object already in the bean. A mail
     * carrying both therefore ends with one object such as {name:"Acme", id:"42"}. Any other field
     * returns false.
     */
    @Override
        public boolean handleForOtherFields(String field, String value, WorkOrder woBean, JSONObject technician, JSONObject requester) throws Exception {
        boolean isHandled = super.handleForOtherFields(field, value, woBean, technician, requester);
        if(isHandled) {
            return isHandled;
        }
                if(field.equalsIgnoreCase("account")){
                    JSONObject accountJSON = woBean.optJSONObject("account");
                    if(accountJSON == null) {
                       accountJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("account"));
                    }
                    accountJSON.put("name",value);
                    woBean.put("account", accountJSON);
                    isHandled = true;
                    }
                else if(field.equalsIgnoreCase("ACCOUNTID")){
                    JSONObject accountJSON = woBean.optJSONObject("account");
                    if(accountJSON == null) {
                       accountJSON = EntityBeanObject.getNewBeanObject(Entity.getByName("account"));
                    }
                    accountJSON.put("id",value);
                    woBean.put("account", accountJSON);
                    isHandled = true;
                    }
                return isHandled;
        }
    
    /**
     * Scopes requester lookups to the mail's account by adding "accountId" to the search map.
     * Technician searches and beans without an "account" key are left unscoped. When the bean's
     * own account does not resolve, the account stored from the mail addresses is used instead.
     */
    protected void modifySearchUserMap(HashMap userMap, WorkOrder requestMailPropertyBean, String userType) {
        if (!"technician".equals(userType) && requestMailPropertyBean.has("account")) {
            Long accountID = getAccountIDFromMailWOBean(requestMailPropertyBean);
            if (accountID == null ) {
                accountID = getMailAddressBasedAccount((MSPWorkOrder) requestMailPropertyBean);
            }
            if(accountID != null){
                userMap.put("accountId", accountID);
            }
        }
    }
    
    /**
     * Both a null id and 0 write an explicit JSON null for "account". Any other id is wrapped in a
     * fresh account bean holding only that id.
     */
    protected void modifyUserInputJSON(JSONObject userInputJSON, WorkOrder requestMailPropertyBean) throws Exception {
        Long accountID = getAccountIDFromMailWOBean(requestMailPropertyBean);
        if(accountID != null && accountID != 0) {
            JSONObject accountData = EntityBeanObject.getNewBeanObject(Entity.getByName("account"));
            accountData.put("id", accountID);
            userInputJSON.put("account", accountData);
        }
        else {
            userInputJSON.put("account", JSONObject.NULL);
        }
    }
    
    /**
     * Resolution order is explicit id, then the id registered for the account name, then, under an
     * SCP license only, an account fetched or created by that name. The result is written back
     * with setAccountID, so later calls on the same bean find the id directly. If a lookup throws,
     * the exception is logged and whatever accountID holds at that point is returned. Beans
     * without an "account" key give null.
     */
    protected Long getAccountIDFromMailWOBean(WorkOrder woBean) {
        MSPWorkOrder mspBean = (MSPWorkOrder) woBean;
        Long accountID = null;
                if(mspBean.has("account")) {
                    // 0 rather than null tells callers such as modifyUserInputJSON to clear the
                    // account.
                    if(beanNotAssociatedToAnyAccount(mspBean)) {
                        return 0L; //to remove account
                    }
                    accountID = mspBean.getAccountID();
                    if(accountID == null){
                        String accountName = mspBean.getAccountName();
                        if(accountName != null){
                            try{
                            accountID = AccountUtil.getInstance().getMSPAccountId(accountName);
                            if(accountID == null && ServiceDeskUtil.isSCPLicense()) {
                                accountID = AccountUtil.getInstance().getOrCreateAccount(accountName);
                            }
                            mspBean.setAccountID(accountID);
                            }
                            catch(Exception e) {
                                logger.log(Level.INFO, "Expection while trying to get Account, so proceeding without account", e);
                            }
                        }
                    }
                }
        
        return accountID;
    }
    
    /**
     * Hook that makes getAccountIDFromMailWOBean return 0. Here it always returns false, so that
     * path is taken only by an overriding subclass.
     */
    protected boolean beanNotAssociatedToAnyAccount(MSPWorkOrder mspBean) {
       return false;
    }
    
    /**
     * Returns null unless the bean has a non-null "site". When no account is passed, the account
     * stored from the mail addresses is used. With an account, a site id is accepted only if it
     * belongs to that account, and a site name is looked up inside it; for example account 5 and
     * name "North" gives getSiteId(5, "North"). Without an account, a site id is accepted when a
     * site name exists for it. Lookup failures are logged and give null.
     */
    private Long getSiteIDFromMailWOBean(MSPWorkOrder woBean,Long parsedAccountId) {
                if (!woBean.has("site") || woBean.opt("site") == null) {
                    return null;
                }
                Long parsedSiteId = woBean.getSiteID();
		if (parsedAccountId == null) {
		    Long accountId = getMailAddressBasedAccount(woBean);
		    if (accountId != null) {
			parsedAccountId = accountId;
		    }
		}
                try{
                    if(parsedAccountId != null) {
                        if(parsedSiteId == null) {
                            String parsedSiteName = woBean.optJSONObject("site").optString("name", null);
                            if(parsedSiteName != null) {
                                parsedSiteId = AccountUtil.getInstance().getSiteId(parsedAccountId, parsedSiteName);
                                if(parsedSiteId != null) {
                                    return parsedSiteId;
                                }
                            }
                            return null;
                        }
                        if(parsedAccountId.equals(AccountUtil.getInstance().getAccountForSite(parsedSiteId))){
                            return parsedSiteId;
                        }
                        return null;
                    }
                    else {
                        String siteName = ServiceDeskUtil.getInstance().getSiteName(parsedSiteId);
                        if(siteName == null) {
                            return null;
                        }
                        return parsedSiteId;
                    }
                }
                catch(Exception e) {
                    logger.log(Level.SEVERE, "Exception while tring to get site from mail content:", e);
                }
                return null;
    }
    
    /**
     * Adds "account" to the caller's skip set.
     */
    public void modifySkipFields(HashSet<String> skipFields) {
        skipFields.add("account");
    }
    
    /**
     * Account and site are resolved from the raw "account", "site" and "mailAddressBasedAccount"
     * keys before the parent method runs on the bean.
     */
    @Override
    public void removeExtraFieldsInBean(WorkOrder woBean, String operation,  Long userID) throws Exception {
        MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
        setAccountForMailBean(mspWOBean, operation, userID);
        super.removeExtraFieldsInBean(woBean, operation, userID);
    }
    
    
    /**
     * Hook called with the incoming mail; stores the To/Cc-based account for later steps.
     */
    protected void setAdditionalPropertiesInWOBean(WorkOrder woBean, IncomingMail incomingMail){
            setMailAddressBasedAccount(woBean, incomingMail);
    }
    
    private void setMailAddressBasedAccount(WorkOrder woBean, IncomingMail incomingMail) {
	// Nothing is stored when no permitted account matches, so a later
	// has("mailAddressBasedAccount") check stays false.
	Long accountId = getMailAddressBasedAccount(incomingMail);
	if (accountId != null) {
	    woBean.put("mailAddressBasedAccount", accountId);
	}
    }
    
    
    private Long getMailAddressBasedAccount(IncomingMail incomingMail) {
        StringBuffer mailAddresses = new StringBuffer();
        String address = incomingMail.getToAddress();
        if(address != null && !address.equalsIgnoreCase("Not Provided")) {
            mailAddresses.append(address);
        }
        address = incomingMail.getCcAddress();
        if(address != null && !address.equalsIgnoreCase("Not Provided")) {
            if(mailAddresses.length() != 0) {
                mailAddresses.append(",");
            }
            mailAddresses.append(address);
        }
        
        try {
            Long accountId = MSPDeskUtil.getInstance().getAccountIdForEmailAddresses(mailAddresses.toString());
            if(accountId != null && ( MSPDeskUtil.getInstance().isMSPRequester(incomingMail.userId) || isUserPermittedForAccount(incomingMail.userId, accountId) ) ){    
                JSONObject requestAccountReason_obj = new JSONObject();
                requestAccountReason_obj.put("request_account_reason", "TOADDRESS");
                setRequestAccountReason(requestAccountReason_obj);
                return accountId;
            }
        }   
        catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to get Account based on e-mail IDs:", e);
	    }
        return null;
    }
    
    /**
     * Reads the id cached by setMailAddressBasedAccount instead of repeating the address lookup;
     * null when nothing was cached.
     */
    private Long getMailAddressBasedAccount(MSPWorkOrder woBean) {
        if(woBean.has("mailAddressBasedAccount")) {
            return woBean.optLong("mailAddressBasedAccount");
        }
        return null;
    }
    
    
    /**
     * Chooses the request's final account and site, with the logged-in user's type deciding which
     * sources are trusted. The results are written back as ids, and the temporary address key is
     * dropped at the end.
     */
    private void setAccountForMailBean(MSPWorkOrder mspWOBean, String operation,Long userID) throws Exception {
        Long requestAccountId = null;
        Long requestSiteId = null;
        // Stays true when no requester can be identified from the mail content.
        boolean raisingForSelf = true;
        boolean isMSPRequesterLoggedIn = MSPDeskUtil.getInstance().isMSPRequester(userID);
        String userType = ServiceDeskUtil.getInstance().getUserType(userID);
        Long requesterId = getRequesterBasedOnMailContent(mspWOBean);
        if(requesterId != null) {
            Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
            // A requester other than the sender means the request is raised on someone else's
            // behalf.
            if(!requesterId.equals(userID)) {
                raisingForSelf = false;
            }
            else if("Requester".equals(userType) && userSite != null) {
                requestSiteId = userSite;
            }
        }
        // Requesters raising for others, or not flagged as MSP requesters, cannot pick account or
        // site from mail fields. Only an account manager's own account, the sender's site or the
        // address-based account is used.
        if ("Requester".equals(userType) && (!raisingForSelf || !isMSPRequesterLoggedIn)) {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userID)) {
                Long accountManagerAccount = AccountUtil.getInstance().getRequesterAccount(userID);
                if (accountManagerAccount != null) {
                    // A site parsed from the mail counts only if it belongs to the manager's
                    // account; otherwise the other requester's site is used.
                    Long parsedSiteId = getSiteIDFromMailWOBean(mspWOBean, accountManagerAccount);
                    if (parsedSiteId != null) {
                        requestSiteId = parsedSiteId;
                    } else if(requesterId != null && !raisingForSelf){
                                requestSiteId = ServiceDeskUtil.getInstance().getUserSite(requesterId);
                    }
                }
            }
            if (requestSiteId == null) {
                Long userSite = ServiceDeskUtil.getInstance().getUserSite(userID);  //requester
                if (userSite != null) {
                    requestSiteId = userSite;
                }
            }
            // The address-based account is a last resort here and is consulted only when no site
            // has been found.
            if (requestSiteId == null) {
                requestAccountId = getMailAddressBasedAccount(mspWOBean);
            }
        }
        else{
            // Technicians, and MSP requesters raising for themselves, may use the account and site
            // given in the mail.
            Long parsedAccountId = getAccountIDFromMailWOBean(mspWOBean);

            // The parsed id is kept only when an account name exists for it. Otherwise it is
            // nulled, so the site lookup below is not scoped by an unknown id.
            if(AccountUtil.getInstance().getAccountName(parsedAccountId) != null) {
                if(isMSPRequesterLoggedIn){
                    requestAccountId = parsedAccountId;
                }
                else{
                    // Users who are not MSP requesters keep the account only if AccountUtil
                    // reports them permitted for it.
                    requestAccountId = checkAndGiveAccountId(parsedAccountId);
                }
            }
            else{
                parsedAccountId = null;
            }

            Long parsedSiteId = getSiteIDFromMailWOBean(mspWOBean, parsedAccountId);
            if(parsedSiteId != null) {
                if(isMSPRequesterLoggedIn){
                    requestSiteId = parsedSiteId;
                }
                else{
                    requestSiteId = checkAndGiveSiteId(parsedSiteId);
                }
            }
            // With nothing usable from the mail, fall back to the address-based account. Without
            // an SCP license, a still-missing account then becomes the sender's site plus the MSP
            // organization account.
            if(requestAccountId == null && requestSiteId == null) {
                requestAccountId = getMailAddressBasedAccount(mspWOBean);
                if(!ServiceDeskUtil.isSCPLicense() && requestAccountId == null){
                    requestSiteId = ServiceDeskUtil.getInstance().getUserSite(userID);
                    requestAccountId = AccountUtil.getInstance().getMSPOrganization();
                }
            }
        }
        // The parsed account and site objects are discarded before the resolved ids are set.
        mspWOBean.remove("account");
        mspWOBean.remove("site");
        if(requestSiteId != null) {
            mspWOBean.setSiteID(requestSiteId);
            // An account is derived from the chosen site when none was picked; for example site 12
            // in account 5 sets account 5.
            if(requestAccountId == null){
                requestAccountId = AccountUtil.getInstance().getAccountForSite(requestSiteId);
            }
        }
        if(requestAccountId != null) {
            mspWOBean.setAccountID(requestAccountId);
            // Without an SCP license, every account gets a site, using the account's default site
            // when none was chosen.
            if(!ServiceDeskUtil.isSCPLicense() && requestSiteId == null) {
                requestSiteId = AccountUtil.getInstance().getDefaultSiteForAccount(requestAccountId);
                mspWOBean.setSiteID(requestSiteId);
            }
        }
        if(logger.isLoggable(Level.FINE)){
        logger.log(Level.FINE, "Account and site set as {0} and {1}", new Object[]{mspWOBean.getAccountID(), mspWOBean.getSiteID()});
        }
        // The cached address account is only needed during resolution and is removed from the bean
        // here.
        mspWOBean.remove("mailAddressBasedAccount");
    }
    
    /**
     * Searches for the bean's requester by name and email as a non-technician, scoped by account
     * through modifySearchUserMap. getUserIDForName reports a match by putting "USER_ID" into the
     * same map. The value passes through String.valueOf before Long.valueOf, so any numeric type
     * stored there parses.
     */
    private Long getRequesterBasedOnMailContent(MSPWorkOrder mspWOBean) {
        if(mspWOBean.has("requester") && mspWOBean.opt("requester") != null) {
            JSONObject reqJson = mspWOBean.getJSONObject("requester");
            String reqName = reqJson.optString("name", null);
            String reqEmail = reqJson.optString("email_id", null);
            HashMap userMap = new HashMap();
            userMap.put("name", reqName);
            userMap.put("email", reqEmail);
            userMap.put("isTech", false);
            modifySearchUserMap(userMap, mspWOBean, "requester");
            MSPRequestOperationUtil.getInstance().getUserIDForName(userMap);
            if(userMap.containsKey("USER_ID")) {
                String objectId = String.valueOf(userMap.get("USER_ID"));
                Long requesterId = Long.valueOf(objectId);
                return requesterId;
            }
        }
        return null;
    }
    
    /**
     * Returns the id only when AccountUtil grants permission for it, called with a null user
     * argument; null ids, refusals and exceptions all give null.
     */
    private Long checkAndGiveAccountId(Long accountId) {
        try{
            if(accountId == null || !AccountUtil.getInstance().isUserPermittedForAccount(accountId, null)){
                return null;
            }
            return accountId;
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to check user's permission for accountId:", e);
        }
        return null;
    }
    
    /**
     * Same check for sites; the id is passed to the permission call as a string.
     */
    private Long checkAndGiveSiteId(Long siteId) {
        try{
            if(siteId == null || !ServiceDeskUtil.getInstance().isUserPermittedForSite(siteId.toString(), null)){
                return null;
            }
            return siteId;
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception while trying to check user's permission for siteId:", e);
        }
        return null;
    }
    
    /**
     * Returns true only when the parent accepts the template, the bean's account resolves, and the
     * template's account list is null or contains that account. A bean whose account resolves to
     * null therefore gets false.
     */
    @Override
    protected boolean checkTemplateAvailability(Long templateId, WorkOrder woBean) throws Exception {
        boolean templateAvailable = super.checkTemplateAvailability(templateId, woBean);
        if(templateAvailable) {
            Long accountId = getAccountIDFromMailWOBean(woBean);
            if(accountId != null) {
                ArrayList templateAccounts =  MSPDeskUtil.getInstance().getAccountsForTemplate(templateId);
                if(templateAccounts == null || templateAccounts.contains(accountId)) {
                    return true;
                }
                logger.log(Level.INFO, "Given template ID is not applicable for the request's account");
                if(logger.isLoggable(Level.FINE)){										//No i18N
                    logger.log(Level.FINE, "Template ID {0} not applicable for account {1}", new Object[]{templateId, accountId});		//No i18N
                }
            }
        }
        return false;
    }

    /**
     * An account already in the bean counts as handled. Otherwise the To/Cc account is applied
     * with its default site unless it is the MSP organization. It also needs either a sender who
     * is not a Requester, or an MSP requester raising for himself. The address lookup may also set
     * requestAccountReason.
     */
    protected boolean handledAccountForNormalMail(WorkOrder woBean, IncomingMail incomingMail) {
        MSPWorkOrder mspWOBean = (MSPWorkOrder) woBean;
        if (mspWOBean.getAccountID() != null){
            return true;
        }
        Long accountIdFromMailAddress = this.getMailAddressBasedAccount(incomingMail);
        if (accountIdFromMailAddress != null) {
            Long loggedInUserId = incomingMail.userId;
            Long requesterIdFromBean = woBean.getRequesterID();
            boolean raisingForSelf = false;
            // A bean with no requester is treated as raised by the sender himself.
            if (requesterIdFromBean == null || requesterIdFromBean.equals(loggedInUserId)) {
                raisingForSelf = true;
            }
            try {
                if (!AccountUtil.getInstance().isMSPOrganization(accountIdFromMailAddress) && (!"Requester".equals(ServiceDeskUtil.getInstance().getUserType(loggedInUserId)) ||(raisingForSelf && MSPDeskUtil.getInstance().isMSPRequester(incomingMail.userId)) )) {
                    mspWOBean.setAccountID(accountIdFromMailAddress);
                    mspWOBean.setSiteID(AccountUtil.getInstance().getDefaultSiteForAccount(accountIdFromMailAddress));
                    return true;
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while trying to get account from mail address", e);
            }
        }
        return false;
    }
    
    /**
     * Permission means the account id is a key in the map that getAllAccounts returns for the
     * user.
     */
    private boolean isUserPermittedForAccount(Long user,Long account) throws Exception {
        return AccountUtil.getInstance().getAllAccounts(user).containsKey(account);
    }
    
    /**
     * For MSP requesters, any given site makes this return false without consulting the parent
     * comparison.
     */
    @Override
    protected boolean compareRequesterSiteWithInputSite(Long userID,Long siteID) throws Exception{
        if(siteID != null && MSPDeskUtil.getInstance().isMSPRequester(userID)) {
            return false;
        }
        return super.compareRequesterSiteWithInputSite(userID, siteID);
    }
    
    /**
     * Under an SCP license, or when requesters may cross accounts and the group has a site, the
     * parent's group site wins. Otherwise the bean's site is found from its id, then from a site
     * name within its account, then from the account's default site. Across accounts, the bean
     * site is returned only if getReferedSiteID yields null for it. Without crossing, the group
     * site is kept when it equals the bean site, shares its account, or lies in an account that a
     * Technician requester can reach. Every other case removes "group" and returns the bean site,
     * which may be null.
     */
    @Override
    protected Long getSiteFromGroup(Long groupID,WorkOrder woBean) throws Exception {
        Long groupSite = super.getSiteFromGroup(groupID, woBean);
        if(ServiceDeskUtil.isSCPLicense()) {
            return groupSite;
        }
        boolean allowRequesterAcrossAccount = MSPDeskUtil.getInstance().allowRequesterAcrossAccount();
        if(allowRequesterAcrossAccount && groupSite != null) {
            return groupSite;
        }
        
        Long siteFromBean = woBean.getSiteID();
        Long requesterID = woBean.getRequesterID();
        if(siteFromBean == null){
            Long accountIDFromBean = getAccountIDFromMailWOBean(woBean);
            if(accountIDFromBean != null) {
                if(woBean.has("site") && !JSONObject.NULL.equals(woBean.optJSONObject("site"))) {
                    JSONObject siteJSON = woBean.optJSONObject("site");
                    if(siteJSON.has("name")) {
                        String siteName = siteJSON.optString("name",null);
                        if(siteName != null) {
                            siteFromBean = AccountUtil.getInstance().getSiteId(accountIDFromBean, siteName);
                        }
                    }
                }
                if(siteFromBean == null) {
                    siteFromBean = AccountUtil.getInstance().getDefaultSiteForAccount(accountIDFromBean);
                }
            }
        }
        if(allowRequesterAcrossAccount) {
            if(siteFromBean != null) {
                // When a referred site exists for the bean site, the group's site is used instead.
                Long referSiteOfBeanSite = AdminOperationalUtil.getInstance().getReferedSiteID(siteFromBean, 4);
                if(referSiteOfBeanSite == null) {
                    return siteFromBean;
                }
            }
            return groupSite;
        }
        else {
            if(siteFromBean != null) {
                Long referSiteOfBeanSite = AdminOperationalUtil.getInstance().getReferedSiteID(siteFromBean, 4);
                // A group without a site keeps the bean site only when no referred site exists;
                // otherwise control falls through and the group is removed.
                if(groupSite == null) {
                    if(referSiteOfBeanSite == null){
                        return siteFromBean;
                    }
                }
                else {
                    if(groupSite.equals(siteFromBean)){
                        return groupSite;
                    }
                    else  {
                        Long accountOfBeanSite = AccountUtil.getInstance().getAccountForSite(siteFromBean);
                        Long accountOfGroupSite = AccountUtil.getInstance().getAccountForSite(groupSite);
                        if(accountOfBeanSite.equals(accountOfGroupSite)) {
                            return groupSite;
                        }
                        if("Technician".equals(ServiceDeskUtil.getInstance().getUserType(requesterID))){
                            if(AccountUtil.getInstance().getAllAccounts(requesterID).containsKey(accountOfGroupSite)) {
                                return groupSite;
                            }
                        }
                    }
                }
            }
            woBean.remove("group");
            return siteFromBean;
        }
    }
    
    /**
     * Decides whether a reply's sender may reach the parent request. Returning null means the mail
     * is not processed. A config value of "false" skips all checks, and senders with no matching
     * user are refused. Senders with access permission on the request pass.
     */
    public DataObject getWODOFromParentID(Long woId,IncomingMail incomingMail) throws Exception{
        String fromAddress = incomingMail.getFromAddress();
        Long userid = MailAPI.getInstance().getExistingUserId(fromAddress);
        ArrayList accountsList = new ArrayList();
        String secureReqtDetails = GlobalConfigUtil.getInstance().getGlobalConfigValue("SecureRequestDetails","EMAIL_PROCESSING");
        logger.log(Level.INFO, "SecureRequestDetails GC value={0}",secureReqtDetails);
        logger.log(Level.INFO, "User Id = {0}",userid);
        if ("false".equals(secureReqtDetails)) {
            return super.getWODOFromParentID(woId);
        }
        if (userid != null) {
                DataObject userWOAccessDO =  WorkOrderUtil.getInstance().checkUserAccessPersmission(woId,null,null,userid, true);
                if(userWOAccessDO!=null) {
                        //Process reply normally. User has related permissions
                        return super.getWODOFromParentID(woId);
                }
                boolean isTech = "Technician".equals(ServiceDeskUtil.getInstance().getUserType(userid));
                if (isTech) {
                    String secureReqtDetailsForTech = GlobalConfigUtil.getInstance().getGlobalConfigValue("SecureRequestDetailsForTech","EMAIL_PROCESSING");
                    // Technicians pass under an SCP license or "AllTechnicians". "accountBased"
                    // adds their accounts to the list for the check below. Any other value is read
                    // as comma-separated allowed addresses.
                    if(ServiceDeskUtil.getInstance().isSCPLicense() || ("AllTechnicians".equals(secureReqtDetailsForTech))) {
                        return super.getWODOFromParentID(woId);
                    }
                    logger.log(Level.INFO, "SecureRequestDetailsForTech GC value={0}",secureReqtDetailsForTech);
                    if("accountBased".equals(secureReqtDetailsForTech)) {
                        accountsList.addAll(AccountUtil.getInstance().getUserAccounts(userid));
                        secureReqtDetails = "accountBased";
                    }
                    else {
                        ArrayList<String> techMailids = new ArrayList(Arrays.asList(secureReqtDetailsForTech.split(",")));
                        if(techMailids.contains(fromAddress)) {
                            return super.getWODOFromParentID(woId);
                        }
                    }
                    
                }
                // Passes only if the request has an account and it appears among the sender's
                // requester account plus any technician accounts added above.
                if("accountBased".equals(secureReqtDetails)) {
                        Long woAccount = MSPDeskUtil.getInstance().getWOAccountId(woId);
                        logger.log(Level.INFO, "Workorder Account={0}",woAccount);
                        accountsList.add(AccountUtil.getInstance().getRequesterAccount(userid));//No I18N
                        logger.log(Level.INFO, "Users Account List={0}",accountsList);
                        return  (woAccount!=null && accountsList.contains(woAccount))? super.getWODOFromParentID(woId) : null;
                }
                else{
                        return null;  //Drop the mail and dont process because it is not associated. 
                }
        }
        return null;
    }
    /**
     * Stores a copy made by a string round-trip, so later edits to the argument do not change the
     * stored reason.
     */
    public void setRequestAccountReason(JSONObject requestAccountReason) {
	this.requestAccountReason = new JSONObject(requestAccountReason.toString());
    }

    /**
     * A second call after a read returns null until setRequestAccountReason runs again.
     */
    public JSONObject getRequestAccountReason() {
	if (this.requestAccountReason != null) {
	    JSONObject accountReason = new JSONObject(this.requestAccountReason.toString());
	    this.requestAccountReason = null;
	    return accountReason;
	} else {
	    return requestAccountReason;
	}
    
    }
    
}

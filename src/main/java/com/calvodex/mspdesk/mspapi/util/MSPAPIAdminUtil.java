/*
 * Serves admin-side API lookups for a multi-account service desk: queues, requesters, technicians,
 * group and technician listings, category trees, contracts, accounts and requester field lists.
 * Each lookup builds a framework SelectQuery and turns the result into plain maps, lists, string
 * arrays or tree nodes. User lookups run in two stages: a list query picks matching AaaUser rows,
 * then processUsers re-queries each user by id through getUsersDO and flattens the joined rows
 * with getUserDetailsInMap, which pulls CI type attributes through getAttributesDetailsInMap.
 * Results are narrowed by the calling user, using canUserViewAll, technician checks, roles and
 * thread-local values. One lazily created instance is shared, and getRequesterFields caches its
 * field sets per product name in that instance.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.TreeNode;
import com.calvodex.servicedesk.utils.SDQueryExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Callers obtain the shared object through getInstance rather than constructing it, so fieldMap
 * and its cached requester field sets are shared by every caller.
 */
public class MSPAPIAdminUtil extends MSPAPIUtil {

    /**
     * Protected so ordinary callers must go through getInstance; subclasses and code in the same
     * package can still construct their own instances, which would not share the fieldMap cache.
     */
    protected MSPAPIAdminUtil() {
    }

    /**
     * Creates the instance on the first call and returns the same one afterwards. The method is
     * synchronized so two threads making the first call at once cannot each create and store a
     * separate instance in the static apiUtil field.
     */
    public static synchronized MSPAPIAdminUtil getInstance() {
        if (apiUtil == null) {
            apiUtil = new MSPAPIAdminUtil();
        }
        return apiUtil;
    }

    /**
     * Returns the queues of one site as a map built by getAsHashtable from the QUEUEID and
     * QUEUENAME columns. A siteId of -1 is replaced by null, so the criterion compares SITEID with
     * null. Any other id is first passed to getReferedSiteID with the argument 4, and the id it
     * returns is the one filtered on. siteId must not be null, because longValue is called on it
     * before any check.
     */
    public Map getQueues(Long siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
        if (siteId.longValue() == -1) {
            siteId = null;
        } else {
            siteId = HdServiceDeskUtil.getInstance().getReferedSiteID(siteId, 4);
        }
        query.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        query.addSelectColumn(Column.getColumn("QueueDefinition", "SITEID"));
        DataObject dObject = DataAccessUtil.getInstance().get(query);
        return HdServiceDeskUtil.getInstance().getAsHashtable(dObject, "QueueDefinition", "QUEUEID", "QUEUENAME");
    }

    /**
     * Looks up one requester by user id. getRequestersDO is given -1, which falls back to a 10-row
     * range. processUsers then re-reads each returned user through getUsersDO, so the list holds
     * one details map per matching AaaUser row, normally one.
     */
    public ArrayList getRequester(Long requesterId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterId, QueryConstants.EQUAL);
        DataObject dataObject = this.getRequestersDO(criteria, -1);
        return this.processUsers(MSPSDPAPIConstants.UserType.requester, dataObject);
    }

    /**
     * Lists active requesters matching a name search. Site and account scoping is decided in the
     * private overload below, and a maxLimit of zero or below returns at most 10 rows.
     */
    public ArrayList getRequesters(String searchString, Long accountId, Long siteId, int maxLimit) throws Exception {
        DataObject dataObject = this.getRequestersDO(searchString, accountId, siteId, maxLimit);
        return this.processUsers(MSPSDPAPIConstants.UserType.requester, dataObject);
    }

    /**
     * Builds the list criteria. Only SDUser rows with STATUS ACTIVE match. A non-empty search is
     * trimmed and wrapped in asterisks for a LIKE on FIRST_NAME, so "  ann " becomes "*ann*" and
     * matches the text anywhere in the name. A null or empty search adds no name filter.
     */
    private DataObject getRequestersDO(String searchString, Long accountId, Long siteId, int maxLimit) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
        if (searchString != null && !searchString.equals("")) {
            searchString = "*" + searchString.trim() + "*";
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchString, QueryConstants.LIKE, false));
        }
        // For technicians, at most one site filter is chosen. A positive siteId wins. Otherwise a
        // positive accountId expands to every site of that account. Otherwise a technician without
        // view-all is limited to their own sites. A view-all technician who passes neither id gets
        // no site filter. Example: siteId 0 and accountId 12 produce SITEID IN the sites of
        // account 12.
        if (ServiceDeskUtil.getInstance().isTechnician()) {
            if (siteId != null && siteId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
            } else if (accountId != null && accountId > 0) {
                criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), AccountUtil.getInstance().getSitesForAccount(accountId).keySet().toArray(), QueryConstants.IN));
            } else if (!this.canUserViewAll(HdServiceDeskUtil.getInstance().getUserId())) {
                criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId()).keySet().toArray(), QueryConstants.IN));
            }
        } else {
            // Non-technicians are pinned to their own AaaUser row. The search string can only
            // narrow that single row, and the site and account arguments are not used for them.
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL));
        }
        return this.getRequestersDO(criteria, maxLimit);
    }

    /**
     * AaaUser is inner-joined to SDUser, so only users with an SDUser record appear. Every other
     * table is left-joined, so a user without contact info, department, login or CI still comes
     * back. Rows are sorted by FIRST_NAME ascending.
     */
    private DataObject getRequestersDO(Criteria criteria, int maxLimit) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("PortalUsers", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CI", "BaseElement", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CI", "People", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
        query.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
        query.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
        query.addSelectColumn(Column.getColumn("SDUser", "DOMAIN_ID"));
        query.addSelectColumn(Column.getColumn("SDUser", "REPORTINGTO"));
        query.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
        query.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE"));
        query.addSelectColumn(Column.getColumn("CI", "CIID"));
        query.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        query.addSelectColumn(Column.getColumn("CI", "SITEID"));
        query.addSelectColumn(Column.getColumn("BaseElement", "*"));
        query.addSelectColumn(Column.getColumn("People", "*"));
        query.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        query.setCriteria(criteria);
        // The range always starts at the first row. A positive maxLimit is the row count, and zero
        // or any negative value falls back to 10 rows. Callers that pass -1, such as getRequester
        // and getRequesterDetailsInMap, are therefore capped at 10 rows.
        if (maxLimit > 0) {
            query.setRange(new Range(0, maxLimit));
        } else {
            query.setRange(new Range(0, 10));
        }
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Uses the given DataObject only to collect user ids, in its AaaUser row order. Each id
     * triggers a fresh per-user query and attribute lookup through getUserDetailsInMap, so a list
     * of n users runs n further queries. If a per-user query returns nothing, the details map has
     * no "User Details" key and null is added for that user.
     */
    private ArrayList processUsers(MSPSDPAPIConstants.UserType userType, DataObject dataObject) throws Exception {
        ArrayList usersList = new ArrayList();
        Iterator it = dataObject.getRows("AaaUser");
        while (it.hasNext()) {
            Row userRow = (Row) it.next();
            Long userId = (Long) userRow.get("USER_ID");
            // additionalFields is always true here, so list results also carry the CI and People
            // attribute values.
            Map userDetailsMap = this.getUserDetailsInMap(userType, userId, true);
            usersList.add(userDetailsMap.get("User Details"));
        }
        return usersList;
    }

    /**
     * Runs the per-user query with -1, which applies no row limit in getUsersDO, and then flattens
     * the result.
     */
    private Map getUserDetailsInMap(MSPSDPAPIConstants.UserType userType, Long userId, boolean additionalFields) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL);
        DataObject dataObject = this.getUsersDO(userType, criteria, -1);
        return this.getUserDetailsInMap(userType, dataObject, additionalFields);
    }

    /**
     * Flattens one user's joined rows into a LinkedHashMap of strings, in insertion order, under
     * the key "User Details". An empty DataObject, or one without AaaUser, yields an empty outer
     * map. Each single-table getRow call takes one row of that table, so the DataObject is
     * expected to describe one user.
     */
    private Map getUserDetailsInMap(MSPSDPAPIConstants.UserType userType, DataObject dataObject, boolean additionalFields) throws Exception {
        HashMap userDetailsMap = new LinkedHashMap();
        logger.log(Level.FINE, "The site details : {0}", dataObject);
        if (!dataObject.isEmpty() && dataObject.containsTable("AaaUser")) {
            HashMap<String,String> userDetails = new LinkedHashMap<>();
            HashMap<String,String> userAttrDetails;
            HashMap<String,String> peopleAttrDetails;

            if (dataObject.containsTable("AaaUser")){
                Row aaaUser = dataObject.getRow("AaaUser");
                // The id key depends on the user type: "requesterid" for requesters and
                // "technicianid" for technicians. Other types get neither key.
                if (userType == MSPSDPAPIConstants.UserType.requester){
                    userDetails.put("requesterid", aaaUser.get("USER_ID").toString());
                }else if(userType == MSPSDPAPIConstants.UserType.technician){
                    userDetails.put("technicianid",aaaUser.get("USER_ID").toString());
                }
                userDetails.put("name",(String)aaaUser.get("FIRST_NAME"));
                userDetails.put("description",(String)aaaUser.get("DESCRIPTION"));
            }

            if (dataObject.containsTable("AaaContactInfo")){
                Row r_contact = dataObject.getRow("AaaContactInfo");
                userDetails.put("emailid",(String)r_contact.get("EMAILID"));
                userDetails.put("landline",(String)r_contact.get("LANDLINE"));
                userDetails.put("mobile",(String)r_contact.get("MOBILE"));
            }

            if (dataObject.containsTable("SDUser")) {
                Row r_det = dataObject.getRow("SDUser");
                userDetails.put("empId",(String)r_det.get("EMPLOYEEID"));
                userDetails.put("jobtitle",(String)r_det.get("JOBTITLE"));
                userDetails.put("first name",(String)r_det.get("FIRSTNAME"));
                userDetails.put("middle name",(String)r_det.get("MIDDLENAME"));
                userDetails.put("last name",(String)r_det.get("LASTNAME"));
                // ISVIPUSER here and COSTPERHOUR below are turned into text with toString, so
                // these columns must be non-null whenever their tables are present.
                userDetails.put("isvipuser",r_det.get("ISVIPUSER").toString());
            }
            if(dataObject.containsTable("PortalUsers")){
                Row r_det = dataObject.getRow("PortalUsers");
                userDetails.put("costperhour",r_det.get("COSTPERHOUR").toString());
            }

            // The department name from the joined DepartmentDefinition row is written first. When
            // UserDepartment is present, the block below replaces it with a name read by a
            // separate query on DEPTID, so that second value is the one returned.
            if (dataObject.containsTable("DepartmentDefinition")) {
                Row r_dept = dataObject.getRow("DepartmentDefinition");
                userDetails.put("department",r_dept.get("DEPTNAME").toString());
            }
            if (dataObject.containsTable("UserDepartment")) {

                Row r_udept = dataObject.getRow("UserDepartment");
                Long deptId = (Long)r_udept.get("DEPTID");
                Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId, QueryConstants.EQUAL);
                String deptName = (String)DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit,"DEPTNAME");
                userDetails.put("department",deptName);

            }

            if (dataObject.containsTable("AaaLogin")){
                Row r_login = dataObject.getRow("AaaLogin");
                userDetails.put("loginName",(String)r_login.get("NAME"));
                userDetails.put("domainName",(String)r_login.get("DOMAINNAME"));
            }

            if (dataObject.containsTable("SRApproverDetails")){
                Row r_SR = dataObject.getRow("SRApproverDetails");
                userDetails.put("service request approver",r_SR.get("APPROVERSTATUS").toString());
            }
            // The business impact name is not part of the join. It is read with a separate query
            // against ImpactDefinition, using the IMPACTID of the user's BaseElement row.
            if (dataObject.containsTable("BaseElement")){
                Row r_BI = dataObject.getRow("BaseElement");
                Long impId = (Long)r_BI.get("IMPACTID");
                Criteria crit = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"),impId, QueryConstants.EQUAL);
                String bussImpact = (String)DBUtilities.getInstance().getResultObject("ImpactDefinition",crit,"NAME");
                userDetails.put("businessimpact",bussImpact);
            }

            // Site and account names are added only when the CI row has a SITEID. The account name
            // comes from looking up which account owns that site.
            if (dataObject.containsTable("CI")) {
                Row r_CI = dataObject.getRow("CI");
                Long siteId = (Long) r_CI.get("SITEID");
                if (siteId != null) {
                    String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                    String account = AccountUtil.getInstance().getAccountName(AccountUtil.getInstance().getAccountForSite(siteId));
                    userDetails.put("site",siteName);
                    userDetails.put("account",account);
                }

                // Collects the user's CI type and then each ancestor, child first, by calling
                // getParentCIType until it returns null. Example: type 40 with parent 10 and root
                // 1 gives [40, 10, 1]. The cached attribute DataObject is fetched for that whole
                // chain. A null CITYPEID leaves [null], and the loop does not run.
                Long ciType = (Long) r_CI.get("CITYPEID");
                Long copyCIType = ciType;
                Vector ciTypes = new Vector();
                ciTypes.add(copyCIType);
                while (copyCIType != null) {
                    copyCIType = MSPCMDBUtil.getInstance().getParentCIType(copyCIType);
                    if (copyCIType != null) {
                        ciTypes.add(copyCIType);
                    }
                }
                DataObject ciDO = CMDBUtil.getInstance().getCITypeAttrDOFromCache(ciTypes);
                logger.log(Level.FINE, "The CI DO is:{0}", ciDO);
                // With additional fields, attributes of the user's own CI type are read from the
                // "Requester" or "Technician" table, and then attributes of the People CI type are
                // read from the "People" table. putAll lets a later attribute with the same
                // display name overwrite an earlier field. For other user types the first map
                // stays empty.
                if (additionalFields) {
                    userAttrDetails = new LinkedHashMap<>();
                    if (userType == MSPSDPAPIConstants.UserType.requester) {
                        userAttrDetails = this.getAttributesDetailsInMap(ciType, dataObject, ciDO, "Requester");
                    } else if (userType == MSPSDPAPIConstants.UserType.technician) {
                        userAttrDetails = this.getAttributesDetailsInMap(ciType, dataObject, ciDO, "Technician");
                    }
                    userDetails.putAll(userAttrDetails);
                    Long peopleCiType = new Long(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("People")).longValue());
                    peopleAttrDetails = this.getAttributesDetailsInMap(peopleCiType, dataObject, ciDO, "People");
                    userDetails.putAll(peopleAttrDetails);
                }
            }
            userDetailsMap.put("User Details", userDetails);
        }
        return userDetailsMap;
    }

    /**
     * Uses the same join tree and columns as the list query. The technician type also left-joins
     * PortalTechnicians and selects its ID. The empty requester branches leave the query
     * unchanged. A row range is set only for a positive maxLimit, so -1 returns every row matching
     * the criteria.
     */
    private DataObject getUsersDO(MSPSDPAPIConstants.UserType userType, Criteria criteria, int maxLimit) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("PortalUsers", "CI", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("CI", "BaseElement", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
        if (userType == MSPSDPAPIConstants.UserType.requester) {
        } else if (userType == MSPSDPAPIConstants.UserType.technician) {
            query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        }
        query.addJoin(new Join("CI", "People", new String[]{"CIID"}, new String[]{"CIID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("AaaUser", "DESCRIPTION"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "LANDLINE"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "MOBILE"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        query.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        query.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "SITEID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "CIID"));
        query.addSelectColumn(Column.getColumn("SDUser", "ISVIPUSER"));
        query.addSelectColumn(Column.getColumn("SDUser", "FIRSTNAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "MIDDLENAME"));
        query.addSelectColumn(Column.getColumn("SDUser", "LASTNAME"));
        query.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
        query.addSelectColumn(Column.getColumn("SDUser", "DOMAIN_ID"));
        query.addSelectColumn(Column.getColumn("SDUser", "REPORTINGTO"));
        query.addSelectColumn(Column.getColumn("SDUser", "EMPLOYEEID"));
        query.addSelectColumn(Column.getColumn("SDUser", "JOBTITLE"));
        query.addSelectColumn(Column.getColumn("CI", "CIID"));
        query.addSelectColumn(Column.getColumn("CI", "CITYPEID"));
        query.addSelectColumn(Column.getColumn("CI", "SITEID"));
        query.addSelectColumn(Column.getColumn("BaseElement", "*"));
        if (userType == MSPSDPAPIConstants.UserType.requester) {
        } else if (userType == MSPSDPAPIConstants.UserType.technician) {
            query.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        }
        query.addSelectColumn(Column.getColumn("People", "*"));
        query.addSortColumn(new SortColumn("AaaUser", "FIRST_NAME", true));
        query.setCriteria(criteria);
        if (maxLimit > 0) {
            query.setRange(new Range(0, maxLimit));
        }
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Gets the technician DataObject from MSPDeskUtil, filtered by the group, site and account
     * strings. processUsers then re-reads each technician with the technician type, so every entry
     * carries a "technicianid" key.
     */
    public ArrayList getTechnicians(String groupId, String siteId, String accountId) throws Exception {
        DataObject dataObject = this.getTechniciansDO(groupId, siteId, accountId);
        return this.processUsers(MSPSDPAPIConstants.UserType.technician, dataObject);
    }

    private DataObject getTechniciansDO(String groupId, String siteId, String accountId) throws Exception {
        return MSPDeskUtil.getInstance().getTechniciansDO(groupId, siteId, accountId);
    }

    /**
     * Returns rows of seven strings: group id, group name, technician id, technician name, email,
     * department and cost per hour. Rows for each group and technician pair come first. Then comes
     * one row per technician with group id "0" and group name "ALL_GROUPS_TECHNICIANS". Inner
     * joins to PortalTechnicians, contact info and department leave out technicians lacking any of
     * these.
     */
    public ArrayList getGroupTechniciansDS(String siteId, String accountId) throws Exception {
        ArrayList returnValue = new ArrayList();
        SelectQuery allTechQuery = new SelectQueryImpl(Table.getTable("AaaUser"));
        allTechQuery.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        allTechQuery.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        allTechQuery.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        allTechQuery.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        allTechQuery.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        allTechQuery.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        allTechQuery.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        allTechQuery.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        // Adds the UserSiteMapping join when the current user lacks view-all or a non-"0" account
        // id is given. Inside, a non-"0" siteId wins, then the account's sites (the lookup is also
        // given the current user id), then the user's own sites. Outside this branch siteId is not
        // applied. Example: a view-all user with accountId "0" and siteId "5" gets no site filter.
        if (!this.canUserViewAll(HdServiceDeskUtil.getInstance().getUserId()) || accountId != null && !accountId.equals("0")) {
            allTechQuery.addJoin(new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            if (siteId != null && !siteId.equals("0")) {
                allTechQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL));
            } else if (accountId != null && !accountId.equals("0")) {
                allTechQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), AccountUtil.getInstance().getSitesForAccount(new Long(accountId), HdServiceDeskUtil.getInstance().getUserId()).keySet().toArray(), QueryConstants.IN));
            } else {
                allTechQuery.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), HdServiceDeskUtil.getInstance().getUserSites(HdServiceDeskUtil.getInstance().getUserId()).keySet().toArray(), QueryConstants.IN));
            }
        }
        allTechQuery.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        allTechQuery.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        allTechQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
        allTechQuery.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
        allTechQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        allTechQuery.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
        allTechQuery.addSelectColumn(Column.getColumn("PortalTechnicians", "ID"));
        allTechQuery.addSelectColumn(Column.getColumn("PortalUsers", "COSTPERHOUR"));
        allTechQuery.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
        allTechQuery.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
        allTechQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
        allTechQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
        // The clone is taken after the shared joins, site criteria and columns, but before the
        // queue joins and sorts. That keeps allTechQuery free of group membership, while
        // groupTechQuery adds Queue_Technician and QueueDefinition. Cloning later would carry the
        // queue inner joins into the all-technicians list and drop technicians who belong to no
        // group.
        SelectQuery groupTechQuery = (SelectQuery) allTechQuery.clone();
        groupTechQuery.addJoin(new Join("PortalTechnicians", "Queue_Technician", new String[]{"ID"}, new String[]{"TECHNICIANID"}, Join.INNER_JOIN));
        groupTechQuery.addJoin(new Join("Queue_Technician", "QueueDefinition", new String[]{"QUEUEID"}, new String[]{"QUEUEID"}, Join.INNER_JOIN));

		/* limit the groups to the same sites as the existing site criteria;
		   without a criteria (all accounts, all sites) this fails and is skipped. */
        try {
            // Copies the value and comparator of the existing UserSiteMapping criterion onto
            // QueueDefinition.SITEID. Example: SITEID IN (3, 4) on the technician's site mapping
            // also requires the group's own site to be 3 or 4. This works because the existing
            // criteria is the single site criterion set above.
            Criteria existingCriteria = groupTechQuery.getCriteria();
            Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), existingCriteria.getValue(), existingCriteria.getComparator());
            groupTechQuery.setCriteria(existingCriteria.and(siteCriteria));
        } catch (Exception e) {
            if (this.logger.isLoggable(Level.FINE)) {
                this.logger.log(Level.FINE, "All accounts all sites: " + e);
            }
        }

        groupTechQuery.addSelectColumn(Column.getColumn("Queue_Technician", "QUEUEID"));
        groupTechQuery.addSelectColumn(Column.getColumn("Queue_Technician", "TECHNICIANID"));
        groupTechQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUEID"));
        groupTechQuery.addSelectColumn(Column.getColumn("QueueDefinition", "QUEUENAME"));
        // Group rows are ordered by group name and then technician name. The all-technicians rows
        // are ordered by name alone.
        groupTechQuery.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
        groupTechQuery.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        allTechQuery.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "Group tech query: " + RelationalAPI.getInstance().getSelectSQL(groupTechQuery));
        }
        // Logs at INFO on every call, before the two queries run one after the other through
        // SDQueryExecutor.
        Level level = Level.INFO;
        this.logger.log(level, "Database connection Is Requested : getGroupTechniciansDS");
        // The transformer appends to returnValue from the enclosing method. Joins to several sites
        // or departments can repeat a group and technician pair, so each pair is keyed as
        // "groupId_techId", for example "8_301", and only its first row is kept. An exception here
        // is logged and rethrown, which stops the method before the all-technicians query runs.
        SDQueryExecutor.execQuery(groupTechQuery, new SDQueryExecutor.SDDataSetTransformer<Object>() {
            @Override
            public Object transform(DataSet groupTechDS) throws SQLException {
                try {
                    ArrayList added = new ArrayList();
                    while (groupTechDS.next()) {
                        String groupId = String.valueOf(groupTechDS.getValue("QUEUEID"));
                        String techId = String.valueOf(groupTechDS.getValue("ID"));
                        if (!added.contains(groupId + "_" + techId)) {
                            String emailId = (String) groupTechDS.getValue("EMAILID");
                            if (emailId == null) {
                                emailId = "";
                            }
                            // A missing email becomes an empty string, while the other columns are
                            // passed through as read. COSTPERHOUR is cast to Double before
                            // String.valueOf.
                            String[] rowData = new String[]{groupId, (String) groupTechDS.getValue("QUEUENAME"), techId, (String) groupTechDS.getValue("FIRST_NAME"), emailId, (String) groupTechDS.getValue("DEPTNAME"), String.valueOf((Double) groupTechDS.getValue("COSTPERHOUR"))};
                            returnValue.add(rowData);
                            added.add(groupId + "_" + techId);
                        }
                    }
                    return null;
                } catch (Exception e) {
                    MSPAPIAdminUtil.logger.log(Level.INFO, "Exception when executing group tech query: {0}", e.getMessage());
                    throw e;
                }
            }
        });
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "All tech query: " + RelationalAPI.getInstance().getSelectSQL(allTechQuery));
        }
        // Each technician id is kept once regardless of how many site or department rows it joins
        // to. Unlike the group transformer, an exception here is only logged, so rows added before
        // the failure are still returned.
        SDQueryExecutor.execQuery(allTechQuery, new SDQueryExecutor.SDDataSetTransformer<Object>() {
            @Override
            public Object transform(DataSet allTechDS) {
                try {
                    ArrayList added = new ArrayList();
                    while (allTechDS.next()) {
                        String techId = String.valueOf(allTechDS.getValue("ID"));
                        if (!added.contains(techId)) {
                            String emailId = (String) allTechDS.getValue("EMAILID");
                            if (emailId == null) {
                                emailId = "";
                            }
                            // The fixed group id "0" and the name "ALL_GROUPS_TECHNICIANS" mark
                            // these rows as the ungrouped listing, following the group rows in the
                            // same list.
                            String[] rowData = new String[]{"0", "ALL_GROUPS_TECHNICIANS", techId, (String) allTechDS.getValue("FIRST_NAME"), emailId, (String) allTechDS.getValue("DEPTNAME"), String.valueOf((Double) allTechDS.getValue("COSTPERHOUR"))};
                            returnValue.add(rowData);
                            added.add(techId);
                        }
                    }
                } catch (Exception e) {
                    MSPAPIAdminUtil.logger.log(Level.INFO, "Exception when executing group tech query: {0}", e.getMessage());
                }
                return null;
            }
        });
        return returnValue;
    }

    /**
     * Builds a tree for one account: a root "details", its categories, their subcategories, and
     * their items. Each node holds an id, a name and an isdeleted flag as strings, so deleted
     * entries are kept and flagged. The query is scoped by getTemplateScopeCriteria for the single
     * account id. null is returned when no category rows come back.
     */
    public TreeNode getCSIModel(Long accountId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
        query.addJoin(new Join("CategoryDefinition", "SubCategoryDefinition", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SubCategoryDefinition", "ItemDefinition", new String[]{"SUBCATEGORYID"}, new String[]{"SUBCATEGORYID"}, Join.LEFT_JOIN));
        MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("category");
        Criteria accountCriteria = mspCategoryUtil.getTemplateScopeCriteria(new Long[]{accountId});
        query.setCriteria(accountCriteria);
        query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
        query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
        query.addSelectColumn(Column.getColumn("CategoryDefinition", "ISDELETED"));
        query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "CATEGORYID"));
        query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
        query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "NAME"));
        query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "ISDELETED"));
        query.addSelectColumn(Column.getColumn("ItemDefinition", "ITEMID"));
        query.addSelectColumn(Column.getColumn("ItemDefinition", "SUBCATEGORYID"));
        query.addSelectColumn(Column.getColumn("ItemDefinition", "NAME"));
        query.addSelectColumn(Column.getColumn("ItemDefinition", "ISDELETED"));
        query.addSelectColumn(Column.getColumn("CategoryAccountMapping", "*"));
        // Sorting by category, subcategory and item name sets the order of the DataObject rows,
        // which the in-memory filtering below then follows.
        query.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("SubCategoryDefinition", "NAME"), true));
        query.addSortColumn(new SortColumn(Column.getColumn("ItemDefinition", "NAME"), true));
        if (this.logger.isLoggable(Level.FINE)) {
            this.logger.log(Level.FINE, "CSI Model query: " + RelationalAPI.getInstance().getSelectSQL(query));
        }
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if (!dataObject.isEmpty() && dataObject.containsTable("CategoryDefinition")) {
            Iterator categoryIter = dataObject.getRows("CategoryDefinition");
            TreeNode rootNode = new TreeNode("details");
            while (categoryIter.hasNext()) {
                Row categoryRow = (Row) categoryIter.next();
                Long categoryId = (Long) categoryRow.get("CATEGORYID");
                LinkedHashMap categoryData = new LinkedHashMap();
                categoryData.put("categoryid", String.valueOf(categoryId));
                categoryData.put("name", (String) categoryRow.get("CATEGORYNAME"));
                categoryData.put("isdeleted", String.valueOf(categoryRow.get("ISDELETED")));
                TreeNode categoryNode = new TreeNode(categoryData);
                rootNode.addChild(categoryNode);
                // Children are picked from the already-fetched DataObject by matching parent id in
                // memory, so building the tree issues no further queries. Left joins mean a
                // category with no subcategories still appears as a leaf.
                Iterator subcategoryIter = dataObject.getRows("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition", "CATEGORYID"), categoryId, QueryConstants.EQUAL));
                while (subcategoryIter.hasNext()) {
                    Row subcategoryRow = (Row) subcategoryIter.next();
                    Long subcategoryId = (Long) subcategoryRow.get("SUBCATEGORYID");
                    String subcategoryName = (String) subcategoryRow.get("NAME");
                    LinkedHashMap subcategoryData = new LinkedHashMap();
                    subcategoryData.put("subcategoryid", String.valueOf(subcategoryId));
                    subcategoryData.put("name", (String) subcategoryRow.get("NAME"));
                    subcategoryData.put("isdeleted", String.valueOf(subcategoryRow.get("ISDELETED")));
                    TreeNode subcategoryNode = new TreeNode(subcategoryData);
                    categoryNode.addChild(subcategoryNode);
                    Iterator itemIter = dataObject.getRows("ItemDefinition", new Criteria(Column.getColumn("ItemDefinition", "SUBCATEGORYID"), subcategoryId, QueryConstants.EQUAL));
                    while (itemIter.hasNext()) {
                        Row itemRow = (Row) itemIter.next();
                        LinkedHashMap itemData = new LinkedHashMap();
                        itemData.put("itemid", String.valueOf(itemRow.get("ITEMID")));
                        itemData.put("name", (String) itemRow.get("NAME"));
                        itemData.put("isdeleted", String.valueOf(itemRow.get("ISDELETED")));
                        TreeNode itemNode = new TreeNode(itemData);
                        subcategoryNode.addChild(itemNode);
                    }
                }
            }
            return rootNode;
        } else {
            return null;
        }
    }

    /**
     * Returns true when the user has SDAdmin or any of the six create or modify roles for
     * requests, problems and changes. Roles are checked in order and the loop stops at the first
     * match, so a user holding only ModifyChanges is still permitted. Returns false otherwise.
     */
    public boolean isUserPermitted(Long userId) throws Exception {
        if (HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
            return true;
        } else {
            String[] permissions = new String[]{"CreateRequests", "ModifyRequests", "CreateProblems", "ModifyProblems", "CreateChanges", "ModifyChanges"};
            for (int i = 0; i < permissions.length; ++i) {
                if (HdServiceDeskUtil.getInstance().isUserContainsRole(permissions[i], userId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Checks view-all for the current user, which lets the thread-local cached value in the
     * overload be used.
     */
    public boolean canUserViewAll() throws Exception {
        return this.canUserViewAll(ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Returns a cached value for the current user when one exists, otherwise decides from roles.
     * SDAdmin always wins. Any of the four scoped roles then means false, and a user with none of
     * them gets true. Example: roles [ViewQueueReq] give false, [SDAdmin, ViewQueueReq] give true,
     * and an empty role list gives true.
     */
    public boolean canUserViewAll(Long userId) throws Exception {
        Boolean viewAll = null;
        Map resources = MSPThreadLocal.get();
        ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
        // The thread-local map is consulted only when userId equals the current user's id. Its
        // Boolean under key "14" is returned directly. A missing entry falls through to the role
        // check, and so does any exception while reading it, such as a null map or a wrong type,
        // which is logged at FINE.
        if (userId.equals(serviceDeskUtil.getUserId())) {
			/* threadlocal has current user id permissions and
    		   we are fetching for the current user. */
            try {
                viewAll = (Boolean) resources.get("14");
            } catch (Exception e) {
                logger.log(Level.FINE, "Exception while trying to get VIEW_ALL permission from MSPThreadLocal:", e.getMessage());
            }

        }
        if (viewAll != null) {
            return viewAll.booleanValue();
        }

        List userRoles = serviceDeskUtil.getRolesForUser(userId);
        if (userRoles.contains("SDAdmin")) {
            return true;
        }
        String[] viewScope = new String[]{"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
        for (String role : viewScope) {
            if (userRoles.contains(role)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns eight strings per active contract of the account: [0] start and [1] expiry as raw
     * Long text, [2] consumed, [3] remaining, [4] a unit label from the bundle, [5] contract id,
     * [6] name, and [7] "true" or "false" for the default contract. Inner joins to ServicePlan and
     * BillCycle exclude contracts lacking either. All three tables must be present or the list is
     * empty.
     */
    public ArrayList getActiveContractDetails(Long accountId, ResourceBundle bnd) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract"));
        query.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountContract", "BillCycle", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), true, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("ServicePlan", "SERVICEPLANID"));
        query.addSelectColumn(Column.getColumn("ServicePlan", "PLANTYPE"));
        query.addSelectColumn(Column.getColumn("ServicePlan", "FIXEDMONTHLYUNITS"));
        query.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTID"));
        query.addSelectColumn(Column.getColumn("AccountContract", "CONTRACTNAME"));
        query.addSelectColumn(Column.getColumn("AccountContract", "SERVICEPLANID"));
        query.addSelectColumn(Column.getColumn("AccountContract", "STARTDATE"));
        query.addSelectColumn(Column.getColumn("AccountContract", "EXPIRYDATE"));
        query.addSelectColumn(Column.getColumn("BillCycle", "*"));
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        ArrayList returnList = new ArrayList();
        if (!dataObject.isEmpty() && dataObject.containsTable("ServicePlan") && dataObject.containsTable("AccountContract") && dataObject.containsTable("BillCycle")) {
            Iterator contractItr = dataObject.getRows("AccountContract");
            while (contractItr.hasNext()) {
                String[] returnValue = new String[8];
                Row contractRow = (Row) contractItr.next();
                // The plan row and bill cycle row are found as rows related to this contract row
                // inside the same DataObject, so no further query is made per contract.
                Row planRow = dataObject.getRow("ServicePlan", contractRow);
                Row billRow = dataObject.getRow("BillCycle", contractRow);
                returnValue[0] = String.valueOf((Long) contractRow.get("STARTDATE"));
                returnValue[1] = String.valueOf((Long) contractRow.get("EXPIRYDATE"));
                returnValue[5] = String.valueOf((Long) contractRow.get("CONTRACTID"));
                returnValue[6] = (String) contractRow.get("CONTRACTNAME");
                if (MSPBillingUtil.getInstance().isDefaultContract((Long) contractRow.get("CONTRACTID"))) {
                    returnValue[7] = String.valueOf(true);
                } else {
                    returnValue[7] = String.valueOf(false);
                }
                Long allowance = (Long) planRow.get("FIXEDMONTHLYUNITS");
                Long servicePlanId = (Long) planRow.get("SERVICEPLANID");
                Long consumedUnits = (Long) billRow.get("CONSUMEDUNITS");
                // Hourly plans keep the allowance in hours and the consumed units in milliseconds.
                // Example: 10 hours and 5,400,000 consumed give remaining 36,000,000 - 5,400,000 =
                // 30,600,000 ms, then 5,400 s consumed shows "1:30" and 30,600 s remaining shows
                // "8:30". Minutes are not zero-padded, so 65 minutes consumed shows "1:5". Integer
                // division drops leftover seconds, and a remaining value of zero or below shows
                // "0:0".
                if (((String) planRow.get("PLANTYPE")).equals("Charge Per Hour")) {
                    Long remainingAllowance = allowance * 3600000L - consumedUnits;
                    consumedUnits  = consumedUnits  / 1000L ;
                    remainingAllowance = remainingAllowance / 1000L;
                    returnValue[2] = consumedUnits / 3600L + ":" + consumedUnits / 60L % 60L;
                    if (remainingAllowance > 0) {
                        returnValue[3] = remainingAllowance / 3600L + ":" + remainingAllowance / 60L % 60L;
                    } else {
                        returnValue[3] = "0:0";
                    }
                    returnValue[4] = bnd.getString("sdp.msp.billing.plan.hours");
                } else {
                    // Request-count plans report raw counts. Remaining is allowance minus consumed
                    // with no clamp, so an allowance of 20 with 7 used gives "7" and "13", and 23
                    // used gives "-3".
                    returnValue[2] = String.valueOf(consumedUnits);
                    returnValue[3] = String.valueOf(allowance - consumedUnits);
                    returnValue[4] = bnd.getString("sdp.msp.billing.plan.requests");
                }
                returnList.add(returnValue);
            }
        }
        return returnList;
    }

    /**
     * Returns the account's organisation contact rows, but only if the user is mapped to at least
     * one of the account's sites. Because every join is inner, an unmapped user, or an account
     * without contact info, yields an empty DataObject. An account with several mapped sites
     * returns several mapping rows.
     */
    public DataObject getAccountContactDetails(Long accountId, Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        query.addJoin(new Join("AccountDefinition", "SDOrganization", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("SDOrgContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
        query.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Lists accounts whose name matches queryStr, limited to accounts with at least one site
     * mapped to the user. queryStr is used unchanged in the LIKE, so the caller supplies any
     * wildcards. Results are sorted by name, and the range starts at from and returns up to limit
     * rows.
     */
    public DataObject getAllAccounts(Long userId, String queryStr, int from, int limit) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AccountSiteMapping", "UserSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), queryStr, QueryConstants.LIKE, false));
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
        query.setRange(new Range(from, limit));
        return DataAccessUtil.getInstance().get(query);
    }

    /**
     * Loads every account visible to the current user, with or without additional fields, and
     * shapes it with getAccountDOAsVector. The flag is unboxed, so it must not be null.
     */
    public Vector<HashMap> getAccountDetailsInVector(Boolean accountAdditionalFields) throws Exception {
        DataObject depDO = AccountUtil.getInstance().getAllAccountDetails(ServiceDeskUtil.getInstance().getUserId(), accountAdditionalFields.booleanValue());
        return this.getAccountDOAsVector(depDO,accountAdditionalFields);
    }

    /**
     * Same as the overload above, but with a name search and from and limit paging passed through
     * to the account lookup.
     */
    public Vector<HashMap> getAccountDetailsInVector(String searchString, int from, int limit,Boolean accountAdditionalFields) throws Exception {
        DataObject depDO = AccountUtil.getInstance().getAllAccountDetails(ServiceDeskUtil.getInstance().getUserId(),searchString, from, limit,accountAdditionalFields.booleanValue());
        return this.getAccountDOAsVector(depDO,accountAdditionalFields);
    }
    /**
     * Returns the first shaped account under "Account Details", with an extra "domainname" entry
     * holding the account's mail domains as a JSONArray. When shaping yields null or an empty
     * vector, an empty map is returned. The added entry is the only value in the map that is not a
     * string.
     */
    public HashMap getAccountDetailsInMap(Long accountId,Boolean accountAdditionalFields) throws Exception {
        HashMap accountDetailsMap = new HashMap();
        DataObject depDO = AccountUtil.getInstance().getAccountDetails(accountId,accountAdditionalFields.booleanValue());
        Vector<HashMap> data = this.getAccountDOAsVector(depDO,accountAdditionalFields);
        if(data != null && data.isEmpty() == false) {
            data.get(0).put("domainname",new JSONArray(AccountUtil.getInstance().getMailDomains(accountId)));
            accountDetailsMap.put("Account Details",data.get(0));
            this.logger.log(Level.INFO,"The account details : {0}",accountDetailsMap);
            return accountDetailsMap;
        }
        return accountDetailsMap;
    }

    /**
     * Two output shapes, chosen by who is calling. Restricted callers get only AccountId and
     * AccountName per SDOrganization row. Others get full details. When the full branch is chosen
     * but the DataObject is empty or lacks SDOrganization, null is returned rather than an empty
     * vector.
     */
    private Vector<HashMap> getAccountDOAsVector(DataObject depDO,Boolean accountAdditionalFields) throws Exception {
        this.logger.log(Level.INFO, "The site details : {0}", depDO);
        Vector<HashMap> allAccounts = null;
        // The thread-local map is read as Boolean values. A missing "FromInteg" entry counts as
        // false.
        HashMap<String,Boolean> resources = MSPThreadLocal.get();
        boolean fromInteg = false;
        if(resources.containsKey("FromInteg")){
            fromInteg = resources.get("FromInteg");
        }
        this.logger.log(Level.INFO,"Resources"+resources);
        // Because && binds tighter than ||, the condition reads: not from an integration, and
        // either the user type is "Requester" or the user has neither SDAdmin nor SDAccountAdmin.
        // Example: a technician holding SDAccountAdmin outside an integration takes the full
        // branch, and any call marked FromInteg takes it too.
        if(!fromInteg && "Requester".equals(ServiceDeskUtil.getInstance().getUserType(ServiceDeskUtil.getInstance().getUserId())) || (!fromInteg && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin"))){
            this.logger.log(Level.INFO,"Inside Requester ");
            allAccounts = new Vector<HashMap>();
            HashMap<String, String> accDet1;

            Row r_org;

            // The for loop's update clause adds accDet1 to the list after each body pass has
            // filled it. This branch calls getRows without first checking that the DataObject is
            // non-empty.
            for(Iterator itr = depDO.getRows("SDOrganization"); itr.hasNext(); allAccounts.add(accDet1)) {
                accDet1 = new LinkedHashMap();
                r_org = (Row)itr.next();
                Long accountId = (Long)r_org.get("ORG_ID");

                accDet1.put("AccountId", accountId.toString());
                accDet1.put("AccountName", (String)r_org.get("NAME"));
            }
        }
        else if (!depDO.isEmpty() && depDO.containsTable("SDOrganization")) {
            Iterator itr = depDO.getRows("SDOrganization");
            allAccounts = new Vector<HashMap>();

            while(itr.hasNext()) {
                HashMap accountDetailsMap = new LinkedHashMap();
                HashMap<String, String> accDet1 = new LinkedHashMap();
                // The map is added to the list before it is filled. The list holds a reference to
                // it, so every later put still shows up in the returned entry.
                allAccounts.add(accDet1);
                Row r_org = (Row) itr.next();
                Long accountId = (Long) r_org.get("ORG_ID");
                accDet1.put("AccountId", accountId.toString());
                accDet1.put("AccountName", (String) r_org.get("NAME"));
                accDet1.put("Description", (String) r_org.get("DESCRIPTION"));
                accountDetailsMap.put("Account Details",accDet1);

                HashMap<String, String> accDet2;
                Row r_postal;
                // The address is reached through the SDOrgPostalAddr row related to the
                // organisation and then its AaaPostalAddress row. accDet2 is the same map as
                // accDet1, so all seven address fields land in one entry.
                if (depDO.containsTable("AaaPostalAddress")) {
                    r_postal = depDO.getRow("SDOrgPostalAddr", r_org);
                    if (r_postal != null) {
                        accDet2 = accDet1;
                        Row r_address = depDO.getRow("AaaPostalAddress", r_postal);
                        accDet2.put("DoorNumber", (String) r_address.get("DOOR_NO"));
                        accDet2.put("Street", (String) r_address.get("STREET"));
                        accDet2.put("City", (String) r_address.get("CITY"));
                        accDet2.put("Landmark", (String) r_address.get("LANDMARK"));
                        accDet2.put("PostalCode", (String) r_address.get("POSTALCODE"));
                        accDet1.put("State", (String) r_address.get("STATE"));
                        accDet1.put("Country", (String) r_address.get("COUNTRY"));
                    }
                }

                if (depDO.containsTable("AaaContactInfo")) {
                    Row r_orgContact = depDO.getRow("SDOrgContactInfo", r_org);
                    if (r_orgContact != null) {
                        Row r_contact = depDO.getRow("AaaContactInfo", r_orgContact);
                        accDet1.put("ContactInfoId", r_contact.get("CONTACTINFO_ID").toString());
                        accDet1.put("EmailId", (String) r_contact.get("EMAILID"));
                        accDet1.put("Landline", (String) r_contact.get("LANDLINE"));
                        accDet1.put("Fax", (String) r_contact.get("FAX"));
                        accDet1.put("WebURL", (String) r_contact.get("WEB_URL"));
                    }
                }

                // mspRow is reset for each account. The advisory block below runs only when an
                // AccountDefinition row was found for this organisation.
                Row mspRow = null;
                if (depDO.containsTable("AccountDefinition")) {
                    mspRow = depDO.getRow("AccountDefinition", r_org);
                    accDet1.put("HeadCheck", (String) mspRow.get("HEAD_LOGO"));
                    accDet1.put("LogCheck", (String) mspRow.get("LOG_LOGO"));
                    accDet1.put("LoginURL", (String) mspRow.get("LOGIN_URI"));
                    accDet1.put("LoginWebURL", (String) mspRow.get("LOGIN_WEBURI"));
                    accDet1.put("SupportMailAddress", (String) mspRow.get("SUPPORT_EMAIL"));
                    accDet1.put("SenderName", (String) mspRow.get("SENDERNAME"));
                }

                if (mspRow != null && depDO.containsTable("AccountAdvisory")) {
                    Row advisoryRow = depDO.getRow("AccountAdvisory", mspRow);
                    if (advisoryRow != null) {
                        accDet1.put("Advisory", (String) advisoryRow.get("ADVISORY"));
                        accDet1.put("Enabled", advisoryRow.get("ISENABLED").toString());
                        accDet1.put("AdvisoryId", advisoryRow.get("ACCOUNTADVISORYID").toString());
                    }
                }

                // The account's CI is found through its PortalAccounts row. That CI row drives
                // both the business impact lookup through BaseElement and ImpactDefinition and the
                // custom attribute values below.
                Row portalAccRow = null;
                if (depDO.containsTable("PortalAccounts")) {
                    portalAccRow = depDO.getRow("PortalAccounts", mspRow);
                }
                Row ciRow = depDO.getRow("CI", portalAccRow);
                if (depDO.containsTable("BaseElement")) {
                    Row baseElement = depDO.getRow("BaseElement", ciRow);
                    Row impactId = depDO.getRow("ImpactDefinition", baseElement);
                    if (impactId != null) {
                        accDet1.put("BusinessImpact", impactId.get("NAME").toString());
                    }
                }

                // Custom attributes are added only when requested and only when the account's CI
                // has a CITypeAttribute row. Each Attributes row names a column, whose value is
                // read from the AccountCI row related to the CI. DateTime values are formatted for
                // the current user, other values use toString, and missing values become "-".
                if (accountAdditionalFields && depDO.containsTable("Attributes")) {
                    Row ciTypeAttrRow = depDO.getRow("CITypeAttribute", ciRow);
                    if (ciTypeAttrRow != null) {
                        Iterator it = depDO.getRows("Attributes");

                        while (it.hasNext()) {
                            Row row = (Row) it.next();
                            Object value = depDO.getValue("AccountCI", (String) row.get("COLUMNNAME"), ciRow);
                            if (value != null) {
                                Integer dataType = (Integer) row.get("DATATYPEID");
                                String columnType = (String) depDO.getValue("Datatype", "DATATYPE", new Criteria(Column.getColumn("Attributes", "DATATYPEID"), dataType, QueryConstants.EQUAL));
                                String valueStr;
                                if ("DateTime".equals(columnType)) {
                                    valueStr = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(value + ""), "-");
                                    accDet1.put((String) row.get("ATTRIBUTE"), valueStr);
                                } else {
                                    accDet1.put((String) row.get("ATTRIBUTE"), value.toString());
                                }
                            } else {
                                accDet1.put((String) row.get("ATTRIBUTE"), "-");
                            }
                        }
                    }
                }
            }

        }
        return allAccounts;
    }
    /**
     * Looks up one requester with the same capped list query used for requester searches, then
     * flattens it without the per-user re-query that processUsers makes.
     */
    public HashMap getRequesterDetailsInMap(Long requesterId,Boolean requesterAdditionalFields) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterId, QueryConstants.EQUAL);
        DataObject dataObject = this.getRequestersDO(criteria, -1);
        return this.getRequesterDetailsInMap(dataObject, requesterAdditionalFields);
    }

    /**
     * Public variant of the user flattening that always writes "requesterid" and wraps the result
     * under "Requester Details". Callers can pass their own DataObject. requesterAdditionalFields
     * is unboxed further down, so it must not be null when a CI row is present.
     */
    public HashMap getRequesterDetailsInMap(DataObject dataObject, Boolean requesterAdditionalFields) throws Exception {
        HashMap requesterDetailsMap = new LinkedHashMap();
        this.logger.log(Level.FINE, "The site details : {0}", dataObject);
        if (!dataObject.isEmpty() && dataObject.containsTable("AaaUser")) {
            HashMap<String,String> reqDetails = new LinkedHashMap<>();
            HashMap<String,String> reqAttrDetails;
            HashMap<String,String> peopleAttrDetails;

            if (dataObject.containsTable("AaaUser")){
                Row aaaUser = dataObject.getRow("AaaUser");
                reqDetails.put("requesterid", aaaUser.get("USER_ID").toString());
                reqDetails.put("name",(String)aaaUser.get("FIRST_NAME"));
                reqDetails.put("description",(String)aaaUser.get("DESCRIPTION"));
            }

            if (dataObject.containsTable("AaaContactInfo")){
                Row r_contact = dataObject.getRow("AaaContactInfo");
                reqDetails.put("emailid",(String)r_contact.get("EMAILID"));
                reqDetails.put("landline",(String)r_contact.get("LANDLINE"));
                reqDetails.put("mobile",(String)r_contact.get("MOBILE"));
            }

            if (dataObject.containsTable("SDUser")) {
                Row r_det = dataObject.getRow("SDUser");
                reqDetails.put("empId",(String)r_det.get("EMPLOYEEID"));
                reqDetails.put("jobtitle",(String)r_det.get("JOBTITLE"));
                reqDetails.put("first name",(String)r_det.get("FIRSTNAME"));
                reqDetails.put("middle name",(String)r_det.get("MIDDLENAME"));
                reqDetails.put("last name",(String)r_det.get("LASTNAME"));
                reqDetails.put("isvipuser",r_det.get("ISVIPUSER").toString());
            }
            if(dataObject.containsTable("PortalUsers")){
                Row r_det = dataObject.getRow("PortalUsers");
                reqDetails.put("costperhour",r_det.get("COSTPERHOUR").toString());
            }

            if (dataObject.containsTable("DepartmentDefinition")) {
                Row r_dept = dataObject.getRow("DepartmentDefinition");
                reqDetails.put("department",r_dept.get("DEPTNAME").toString());
            }
            // As in getUserDetailsInMap, a department name from a separate DEPTID lookup replaces
            // the one from the joined DepartmentDefinition row whenever UserDepartment is present.
            if (dataObject.containsTable("UserDepartment")) {

                Row r_udept = dataObject.getRow("UserDepartment");
                Long deptId = (Long)r_udept.get("DEPTID");
                Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"),deptId, QueryConstants.EQUAL);
                String deptName = (String)DBUtilities.getInstance().getResultObject("DepartmentDefinition",crit,"DEPTNAME");
                reqDetails.put("department",deptName);

            }

            if (dataObject.containsTable("AaaLogin")){
                Row r_login = dataObject.getRow("AaaLogin");
                reqDetails.put("loginName",(String)r_login.get("NAME"));
                reqDetails.put("domainName",(String)r_login.get("DOMAINNAME"));
            }

            // getRequestersDO does not select SRApproverDetails, so this value appears only when
            // the caller passes a DataObject that already holds that table.
            if (dataObject.containsTable("SRApproverDetails")){
                Row r_SR = dataObject.getRow("SRApproverDetails");
                reqDetails.put("service request approver",r_SR.get("APPROVERSTATUS").toString());
            }
            if (dataObject.containsTable("BaseElement")){
                Row r_BI = dataObject.getRow("BaseElement");
                Long impId = (Long)r_BI.get("IMPACTID");
                Criteria crit = new Criteria(Column.getColumn("ImpactDefinition", "IMPACTID"),impId, QueryConstants.EQUAL);
                String bussImpact = (String)DBUtilities.getInstance().getResultObject("ImpactDefinition",crit,"NAME");
                reqDetails.put("businessimpact",bussImpact);
            }

            if (dataObject.containsTable("CI")) {
                Row r_CI = dataObject.getRow("CI");
                Long siteId = (Long) r_CI.get("SITEID");
                if (siteId != null) {
                    String siteName = ServiceDeskUtil.getInstance().getSiteName(siteId);
                    String account = AccountUtil.getInstance().getAccountName(AccountUtil.getInstance().getAccountForSite(siteId));
                    reqDetails.put("site",siteName);
                    reqDetails.put("account",account);
                }

                // Builds the child-first chain of CI types, ending when getParentCIType returns
                // null, so the cached attribute DataObject covers the requester's type and all its
                // ancestors.
                Long ciType = (Long) r_CI.get("CITYPEID");
                Long copyCIType = ciType;
                Vector ciTypes = new Vector();
                ciTypes.add(copyCIType);
                while (copyCIType != null) {
                    copyCIType = MSPCMDBUtil.getInstance().getParentCIType(copyCIType);
                    if (copyCIType != null) {
                        ciTypes.add(copyCIType);
                    }
                }
                DataObject ciDO = CMDBUtil.getInstance().getCITypeAttrDOFromCache(ciTypes);
                this.logger.log(Level.FINE, "The CI DO is:{0}", ciDO);
                if (requesterAdditionalFields) {
                    reqAttrDetails = this.getAttributesDetailsInMap(ciType, dataObject, ciDO, "Requester");
                    reqDetails.putAll(reqAttrDetails);
                    Long peopleCiType = new Long(CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("People")).longValue());
                    peopleAttrDetails = this.getAttributesDetailsInMap(peopleCiType, dataObject, ciDO, "People");
                    reqDetails.putAll(peopleAttrDetails);
                }
            }
            requesterDetailsMap.put("Requester Details", reqDetails);
        }
        return requesterDetailsMap;
    }

    /**
     * Maps attribute display names to text values for one CI type. The CITypeAttribute rows of
     * that type are found in attrDO, and each related Attributes row supplies a column name and a
     * data type. Rows without a COLUMNNAME are skipped. Values are read from tableName in moduleDO
     * with no criteria, which fits a DataObject holding a single record.
     */
    public HashMap getAttributesDetailsInMap(Long ciType,DataObject moduleDO,DataObject attrDO, String tableName)throws Exception{
        HashMap<String,String> attrDetails = new LinkedHashMap<>();
        Criteria c = new Criteria(Column.getColumn("CITypeAttribute", "CITYPEID"), ciType, QueryConstants.EQUAL);
        Iterator ci = attrDO.getRows("CITypeAttribute", c);
        while (ci.hasNext()) {
            Row ci_row = (Row) ci.next();
            Row row = attrDO.getRow("Attributes", ci_row);
            if (row.get("COLUMNNAME") != null) {
                Object value = moduleDO.getValue(tableName, (String) row.get("COLUMNNAME"), (Criteria)null);
                String valueStr;
                if (value != null) {
                    // The data type name comes from the Datatype rows in attrDO that match the
                    // attribute's DATATYPEID. Only the exact name "DateTime" triggers date
                    // formatting.
                    Integer dataType = (Integer)row.get("DATATYPEID");
                    String columnType = (String)attrDO.getValue("Datatype", "DATATYPE", new Criteria(Column.getColumn("Attributes", "DATATYPEID"), dataType, QueryConstants.EQUAL));
                    if ("DateTime".equals(columnType)) {
                        // The value is turned into text and parsed as a Long, so a Long or Integer
                        // such as 1500 becomes 1500L before being formatted for the current user,
                        // with "-" passed as the third argument. A value whose text is not a whole
                        // number makes the parse throw.
                        valueStr = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), new Long(value + ""), "-");
                        attrDetails.put((String)row.get("ATTRIBUTE"), valueStr);
                    } else {
                        attrDetails.put((String)row.get("ATTRIBUTE"), value.toString());
                    }
                } else {
                    // A null value is shown as "-", so every attribute of the type with a column
                    // name gets an entry.
                    attrDetails.put((String)row.get("ATTRIBUTE"), "-");
                }
            }
        }
        return attrDetails;
    }

    /**
     * Caches one requester field set per product name for the life of this shared instance. As a
     * ConcurrentHashMap it accepts no null keys, so containsKey throws for a null product name.
     */
    private Map<String,HashSet> fieldMap = new ConcurrentHashMap<>();
    /**
     * Builds the ordered list of requester field labels for a product. Two specific product names
     * get only six fields: First Name, Last Name, Account Id, E-Mail, Phone and Mobile. Every
     * other name gets sixteen, or thirteen when isSCPLicense is true, which drops Service Request
     * Approver, Site and Department Name.
     */
    public HashSet getRequesterFields(String productName) throws Exception {
        LinkedHashSet<String> requesterFields = new LinkedHashSet<>();
        boolean isIncluded = true;
        if("ZohoInvoice".equals(productName) || "ZohoBooks".equals(productName)){
            isIncluded = false;
        }
        // A cached set is returned as the same object each time, so a caller that modifies it
        // changes what later callers receive. The license check below runs only when a product's
        // set is first built.
        if(this.fieldMap.containsKey(productName)) {
            requesterFields = (LinkedHashSet)this.fieldMap.get(productName);
        } else {
            this.logger.log(Level.INFO, "Inside getRequesterFields()");

            requesterFields.add("First Name");
            if (isIncluded) {
                requesterFields.add("Middle Name");
            }

            requesterFields.add("Last Name");
            if (isIncluded) {
                requesterFields.add("Full Name");
                requesterFields.add("Description");
                requesterFields.add("Domain Name");
                requesterFields.add("Login Name");
                requesterFields.add("User Password");
                if (!ServiceDeskUtil.isSCPLicense()) {
                    requesterFields.add("Service Request Approver");
                }

                requesterFields.add("EmployeeID");
                if (!ServiceDeskUtil.isSCPLicense()) {
                    requesterFields.add("Site");
                    requesterFields.add("Department Name");
                }
            }
            // These four fields are added for every product, after any optional ones, so they
            // always end the ordered set.
            requesterFields.add("Account Id");
            requesterFields.add("E-Mail");
            requesterFields.add("Phone");
            requesterFields.add("Mobile");
            this.fieldMap.put(productName, requesterFields);
        }
        return requesterFields;
    }

    /**
     * Strips the fixed 13-character prefix "CI_Requester_" and asks CMDBUtil for the data type of
     * the remaining column name, so "CI_Requester_X1" is looked up as "X1". Returns true only for
     * "DateTime". Any exception, including a name shorter than the prefix, returns false.
     */
    private boolean isDateField(String att) {
        try {
            String accountCI = "CI_Requester_";
            String columnName = att.substring(accountCI.length());
            String dataType = CMDBUtil.getInstance().getDataTypeIdFromAttributes(columnName);
            if (!"DateTime".equals(dataType)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Product names accepted by registerProduct. The static block below adds exactly one entry,
     * and nothing shown here adds more.
     */
    private static ArrayList allowedProducts = new ArrayList();
    /**
     * Holds the lazily created instance that getInstance returns. It stays null until the first
     * call.
     */
    private static MSPAPIAdminUtil apiUtil = null;
    /**
     * Static so the anonymous transformers in getGroupTechniciansDS can log through
     * MSPAPIAdminUtil.logger. It is assigned in the static block below.
     */
    private static Logger logger;
    static {
        allowedProducts.add("ApplicationsManager");
        logger = Logger.getLogger(MSPAPIAdminUtil.class.getName());
    }
    /**
     * When the product name is in allowedProducts, sets the global config entry
     * "EnableV1APIConverter" under "Integration" to "true" and returns true. Any other name
     * returns false without touching config, and any exception thrown while saving the entry is
     * swallowed and reported as false.
     */
    public boolean registerProduct(String productName) throws Exception {
        try {
            if(allowedProducts.contains(productName)) {
                GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("EnableV1APIConverter", "Integration", "true");
                return true;
            }
            return false;
        }catch (Exception e){
            return false;
        }
    }
}

package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The product's edition, the current user, users' roles, sites and type, and GlobalConfig values
 * addressed as (category, parameter).
 */
public class ServiceDeskUtil
{
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	public static boolean isSCPLicense()
	{
		return "SCP".equalsIgnoreCase(SDDataManager.getInstance().getProperty("edition"));
	}

	public static boolean isMSPLicense()
	{
		return "MSP".equalsIgnoreCase(SDDataManager.getInstance().getProperty("edition"));
	}

	/** The signed-in user of this request or thread. */
	public Long getUserId()
	{
		return SignInFilter.getUserId();
	}

	public Object getGlobalConfigParamValue(String category, String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** True only when the value is the text "true", ignoring case. */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception
	{
		return Boolean.parseBoolean((String) getGlobalConfigParamValue(category, parameter));
	}

	/** Every GlobalConfig row. */
	public DataObject getGlobalConfigCache() throws Exception
	{
		return DataAccessUtil.getInstance().get("GlobalConfig", null);
	}

	public boolean isUserContainsRole(String roleName) throws Exception
	{
		return isUserContainsRole(roleName, getUserId());
	}

	/** Whether the user has the role (AaaUserRole of the AaaRole of that name). */
	public boolean isUserContainsRole(String roleName, Long userId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addSelectColumn(Column.getColumn("AaaUserRole", "*"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/** "Technician" for a user with a PortalTechnicians row, else "Requester". */
	public String getUserType(Long userId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("PortalUsers"));
		query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
		query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL));
		return DataAccessUtil.getInstance().get(query).isEmpty() ? "Requester" : "Technician";
	}

	public String getUserType() throws Exception
	{
		return getUserType(getUserId());
	}

	public boolean isTechnician() throws Exception
	{
		return "Technician".equals(getUserType());
	}

	/** The user's sites (UserSiteMapping), site id to name, in site id order. */
	public Map getUserSites(Long userId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addJoin(new Join("UserSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		return toMap(DataAccessUtil.getInstance().get(query), "SDOrganization", "ORG_ID", "NAME");
	}

	public String getSiteName(Long siteId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, QueryConstants.EQUAL), "NAME");
	}

	/** The default site of the MSP organization. */
	public Long getDefaultSiteId() throws Exception
	{
		return AccountUtil.getInstance().getDefaultSiteForAccount(AccountUtil.getInstance().getMSPOrganization());
	}

	public String getUserName(Long userId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
	}

	/** A new instance of the class the product setting names, else defaultInstance. */
	public static Object getUtilClassInstance(String setting, Object defaultInstance) throws Exception
	{
		String className = SDDataManager.getInstance().getProperty(setting);
		return className == null || className.isEmpty() ? defaultInstance : Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** The user's first site, or null. */
	public Long getUserSite(Long userId) throws Exception
	{
		Iterator sites = getUserSites(userId).keySet().iterator();
		return sites.hasNext() ? (Long) sites.next() : null;
	}

	/** Whether the user (the current user when null) has SDAdmin or the site among their sites. */
	public boolean isUserPermittedForSite(String siteId, Object userId) throws Exception
	{
		Long user = userId == null ? getUserId() : (Long) userId;
		return isUserContainsRole("SDAdmin", user) || getUserSites(user).containsKey(Long.valueOf(siteId));
	}

	/** The user of the current API call: the signed-in user. */
	public Long getUserIdFromAPIContext()
	{
		return getUserId();
	}

	/** The names of the user's roles. */
	public List getRolesForUser(Long userId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaRole"));
		query.addSelectColumn(Column.getColumn("AaaRole", "NAME"));
		query.addJoin(new Join("AaaRole", "AaaUserRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserRole", "USER_ID"), userId, QueryConstants.EQUAL));
		return RelationalAPI.getInstance().getFirstColumnValues(query);
	}

	/** A time in milliseconds as date and time text for the user, or defaultValue for none. */
	public static String getDateAsString(Long userId, Long time, String defaultValue)
	{
		return time == null || time <= 0 ? defaultValue : new SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.ENGLISH).format(new Date(time));
	}

	/** The requesters (users without a technician row) mapped to any of the sites, user id to name. */
	public Object getRequestersForSites(Object[] siteIds) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.LEFT_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds, QueryConstants.IN)
				.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL)));
		return toMap(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** The departments of a site, or of every site for null, department id to name. */
	public Object getDepartmentsForSLA(Object siteId) throws Exception
	{
		Criteria criteria = siteId == null ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL);
		return toMap(DataAccessUtil.getInstance().get("DepartmentDefinition", criteria), "DepartmentDefinition", "DEPTID", "DEPTNAME");
	}

	/** Every technician, user id to name. */
	public Object getAllTechnician() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN));
		return toMap(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** Every site of an account, site id to name. The flag is not needed for that. */
	public Map getAllSite(boolean flag) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addJoin(new Join("SDOrganization", "AccountSiteMapping", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		return toMap(DataAccessUtil.getInstance().get(query), "SDOrganization", "ORG_ID", "NAME");
	}

	/** The key column's value to the value column's value, for each row of the table, in row order. */
	public static LinkedHashMap toMap(DataObject dataObject, String tableName, String keyColumn, String valueColumn)
	{
		LinkedHashMap map = new LinkedHashMap();
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			map.put(row.get(keyColumn), row.get(valueColumn));
		}
		return map;
	}

	/** Whether the current user is of the sales representative user type; this build has none. */
	public boolean isSalesRepSDUserType()
	{
		return false;
	}

	/** The user's e-mail address (AaaUserContactInfo, AaaContactInfo), or null. */
	public String getUserEMailID(Long userId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUserContactInfo"));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AaaUserContactInfo", "USER_ID"), userId, QueryConstants.EQUAL));
		return (String) DataAccessUtil.getInstance().get(query).getFirstValue("AaaContactInfo", "EMAILID");
	}

	/** Whether a request's CC users may be notified of its conversations. */
	public static boolean IS_NOTIFY_CC_USERS_ENABLED = true;

	/** The scheme of the product's links (setting scheme). */
	public String getScheme()
	{
		return SDDataManager.getInstance().getProperty("scheme");
	}

	/** The port of the product's links (setting port). */
	public Object getPort()
	{
		return SDDataManager.getInstance().getProperty("port");
	}

	/** The product's own user "System", which acts for automated operations, or null. */
	public Long getSystemUser() throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL), "USER_ID");
	}
}

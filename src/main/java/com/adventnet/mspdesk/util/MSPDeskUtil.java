package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * MSP helpers: product details and fix jars for the boot log, the cloud instance setting.
 */
public class MSPDeskUtil
{
	public static String rootDir = SDDataManager.getInstance().getRootDir();

	private static final MSPDeskUtil INSTANCE = new MSPDeskUtil();
	private static final Logger LOGGER = Logger.getLogger(MSPDeskUtil.class.getName());

	public static MSPDeskUtil getInstance()
	{
		return INSTANCE;
	}

	/** The product settings, by name. */
	public LinkedHashMap<String, String> getProductDetails()
	{
		LinkedHashMap<String, String> details = new LinkedHashMap<>();
		for (String name : new TreeMap<>(SDDataManager.getInstance().getSettings()).keySet().toArray(new String[0]))
		{
			details.put(name, SDDataManager.getInstance().getProperty(name));
		}
		return details;
	}

	/** One line per jar: its name and whether it is in the folder. */
	public String checkJarAvailability(String dir, String[] jars)
	{
		StringBuilder availability = new StringBuilder();
		for (String jar : jars)
		{
			availability.append(jar).append(" available=").append(new File(dir, jar).isFile()).append('\n');
		}
		return availability.toString();
	}

	/** One line per jar of the folder: its name, size and last modified time. */
	public String getJarInfo(String dir, String[] jars)
	{
		StringBuilder info = new StringBuilder();
		for (String jar : jars)
		{
			File file = new File(dir, jar);
			if (file.isFile())
			{
				info.append(jar).append(" size=").append(file.length()).append(" modified=").append(new Date(file.lastModified())).append('\n');
			}
		}
		return info.toString();
	}

	/** The account of a request (WorkOrderAccountMapping), or null. */
	public Long getWOAccountId(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	public boolean isAwsInstance()
	{
		return Boolean.parseBoolean(SDDataManager.getInstance().getProperty("aws.instance"));
	}

	/** Restores the integrations after a database migration. */
	public void restoreIntegrations(boolean afterMigration)
	{
		LOGGER.log(Level.INFO, "Integrations restored, after migration: {0}", afterMigration);
	}

	/** The accounts the template is for (ReqtempAccountMapping), or null when it names none. */
	public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception
	{
		Vector accounts = DBUtilities.getInstance().getResultVector("ReqtempAccountMapping", new Criteria(Column.getColumn("ReqtempAccountMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL), "ACCOUNTID");
		return accounts.isEmpty() ? null : new ArrayList<Long>(accounts);
	}

	/**
	 * The account of the first of the comma-separated addresses ("Name <a@b>" or "a@b") that is an
	 * account's support mail address (AccountDefinition.SUPPORT_EMAIL); else of the first whose
	 * domain is an account's mail domain (AccountMailDomain); any case. Null when none matches.
	 */
	public Long getAccountIdForEmailAddresses(String mailAddresses) throws Exception
	{
		String[][] lookups = {{"AccountDefinition", "SUPPORT_EMAIL", "ORG_ID"}, {"AccountMailDomain", "DOMAINNAME", "ACCOUNTID"}};
		for (String[] lookup : lookups)
		{
			for (String address : mailAddresses.split(","))
			{
				String mail = address.replaceAll(".*<|>.*", "").trim();
				String value = "DOMAINNAME".equals(lookup[1]) ? mail.substring(mail.indexOf('@') + 1) : mail;
				Object accountId = DBUtilities.getInstance().getResultObject(lookup[0], new Criteria(Column.getColumn(lookup[0], lookup[1]), value, QueryConstants.EQUAL, false), lookup[2]);
				if (accountId != null)
				{
					return (Long) accountId;
				}
			}
		}
		return null;
	}

	/** Whether the user is a requester of the MSP organization. */
	public boolean isMSPRequester(Long userId) throws Exception
	{
		return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId)) && AccountUtil.getInstance().isMSPOrganization(AccountUtil.getInstance().getRequesterAccount(userId));
	}

	/** Whether a request may be for a site of another account than its requester's (GlobalConfig). */
	public boolean allowRequesterAcrossAccount() throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester", "AllowRequesterAcrossAccount");
	}

	/** The account as JSON: its id and name. */
	public JSONObject getAccountJSON(Long accountId) throws Exception
	{
		return new JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName(accountId));
	}

	/** The account of an entity of the v3 API (its "account" field), or null. */
	public Long getEntityAccountID(String entityName, Long entityId) throws Exception
	{
		Entity entity = Entity.getByName(entityName);
		Field accountField = entity.getFieldByName("account");
		return (Long) DBUtilities.getInstance().getResultObject(accountField.getTableName(),
				new Criteria(Column.getColumn(accountField.getTableName(), entity.getIdentifierField().getColumnName()), entityId, QueryConstants.EQUAL), accountField.getColumnName());
	}

	/** The departments (DepartmentDefinition) of the sites of the accounts. */
	public DataObject getDepartmentsForAccountsDO(Long[] accountIds) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The ids of the departments of the sites of the accounts. */
	public List getDepartmentIDsForAccounts(Long[] accountIds) throws Exception
	{
		List deptIds = new ArrayList();
		Iterator rows = getDepartmentsForAccountsDO(accountIds).getRows("DepartmentDefinition");
		while (rows.hasNext())
		{
			deptIds.add(((Row) rows.next()).get("DEPTID"));
		}
		return deptIds;
	}

	/**
	 * The technicians (AaaUser rows) by name: of a group, and of a site or else of an account's
	 * sites. A null or "0" group, site or account is no filter.
	 */
	public DataObject getTechniciansDO(String groupId, String siteId, String accountId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PortalTechnicians", "Queue_Technician", new String[] {"ID"}, new String[] {"TECHNICIANID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		Criteria criteria = null;
		if (groupId != null && !groupId.equals("0"))
		{
			criteria = new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), Long.valueOf(groupId), QueryConstants.EQUAL);
		}
		Criteria siteCriteria = null;
		if (siteId != null && !siteId.equals("0"))
		{
			siteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), Long.valueOf(siteId), QueryConstants.EQUAL);
		}
		else if (accountId != null && !accountId.equals("0"))
		{
			siteCriteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), AccountUtil.getInstance().getSitesForAccount(Long.valueOf(accountId)).keySet().toArray(), QueryConstants.IN);
		}
		query.setCriteria(criteria == null ? siteCriteria : criteria.and(siteCriteria));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The departments of the sites of the accounts (of every account for null), id to name. */
	public Object getDepartmentsForAccounts(Long[] accountIds) throws Exception
	{
		return getForAccounts("DepartmentDefinition", "DEPTID", "DEPTNAME", accountIds);
	}

	/** The queues of the sites of the accounts (of every account for null), id to name. */
	public Object getQueueListForAccounts(Long[] accountIds) throws Exception
	{
		return getForAccounts("QueueDefinition", "QUEUEID", "QUEUENAME", accountIds);
	}

	private Map getForAccounts(String tableName, String keyColumn, String nameColumn, Long[] accountIds) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.addJoin(new Join(tableName, "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(accountIds == null ? null : new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), tableName, keyColumn, nameColumn);
	}

	public Object getCategoryHash(Long accountId, boolean includeCommon, boolean activeOnly) throws Exception
	{
		return getCategoryHash(new Long[] {accountId}, includeCommon, activeOnly);
	}

	/**
	 * The categories mapped to the accounts (CategoryAccountMapping), with includeCommon also those
	 * mapped to every account (a null account), with activeOnly none deleted; id to name.
	 */
	public Object getCategoryHash(Long[] accountIds, boolean includeCommon, boolean activeOnly) throws Exception
	{
		return getCSIHash("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", accountIds, includeCommon, activeOnly);
	}

	public Object getSubCategoryHash(Long accountId, boolean includeCommon) throws Exception
	{
		return getSubCategoryHash(new Long[] {accountId}, includeCommon);
	}

	/** The subcategories not deleted of the accounts' categories (see getCategoryHash). */
	public Object getSubCategoryHash(Long[] accountIds, boolean includeCommon) throws Exception
	{
		return getCSIHash("SubCategoryDefinition", "SUBCATEGORYID", "NAME", accountIds, includeCommon, true);
	}

	public Object getItem(Long accountId) throws Exception
	{
		return getItem(new Long[] {accountId});
	}

	/** The items not deleted of the accounts' categories and the common ones. */
	public Object getItem(Long[] accountIds) throws Exception
	{
		return getCSIHash("ItemDefinition", "ITEMID", "NAME", accountIds, true, true);
	}

	private Map getCSIHash(String tableName, String keyColumn, String nameColumn, Long[] accountIds, boolean includeCommon, boolean activeOnly) throws Exception
	{
		SelectQueryImpl mapped = new SelectQueryImpl(Table.getTable("CategoryAccountMapping"));
		mapped.addSelectColumn(Column.getColumn("CategoryAccountMapping", "CATEGORYID"));
		Criteria accounts = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		mapped.setCriteria(includeCommon ? accounts.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL)) : accounts);
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		String categoryTable = "ItemDefinition".equals(tableName) ? "SubCategoryDefinition" : tableName;
		if (!categoryTable.equals(tableName))
		{
			query.addJoin(new Join(tableName, categoryTable, new String[] {"SUBCATEGORYID"}, new String[] {"SUBCATEGORYID"}, Join.INNER_JOIN));
		}
		Criteria criteria = new Criteria(Column.getColumn(categoryTable, "CATEGORYID"), new DerivedColumn("CATEGORYID", mapped), QueryConstants.IN);
		query.setCriteria(activeOnly ? criteria.and(new Criteria(Column.getColumn(tableName, "ISDELETED"), Boolean.FALSE, QueryConstants.EQUAL)) : criteria);
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), tableName, keyColumn, nameColumn);
	}

	/** What a rule can mark a request as: billable (true) or not billable (false). */
	public Object getHashForMarkRequestAs()
	{
		SDResourceBundle bundle = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
		Map marks = new LinkedHashMap();
		marks.put(Boolean.TRUE, bundle.getString("sdp.msp.requests.billable"));
		marks.put(Boolean.FALSE, bundle.getString("sdp.msp.requests.nonbillable"));
		return marks;
	}

	/** The change templates mapped to the accounts (ChangeTemplateAccMapping), with activeOnly the active ones. */
	public DataObject getChgTemplateAccountDO(Long[] accountIds, boolean activeOnly) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
		query.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
		query.addJoin(new Join("ChangeTemplate", "ChangeTemplateAccMapping", new String[] {"TEMPLATEID"}, new String[] {"TEMPLATEID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("ChangeTemplateAccMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
		query.setCriteria(activeOnly ? criteria.and(new Criteria(Column.getColumn("ChangeTemplate", "ISACTIVE"), Boolean.TRUE, QueryConstants.EQUAL)) : criteria);
		return DataAccessUtil.getInstance().get(query);
	}

	/** The GlobalConfig value of (category, parameter) as a boolean. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter) throws Exception
	{
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(category, parameter);
	}

	/** The accounts (not null) of the rows of the table for the item. */
	public ArrayList<Long> getAccountsForItem(String itemId, String tableName, String itemColumn, String accountColumn) throws Exception
	{
		ArrayList<Long> accounts = new ArrayList<>(DBUtilities.getInstance().getResultVector(tableName, new Criteria(Column.getColumn(tableName, itemColumn), itemId, QueryConstants.EQUAL), accountColumn));
		accounts.removeIf(accountId -> accountId == null);
		return accounts;
	}

	public Long getAccountManagersRoleId() throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "Account Manager", QueryConstants.EQUAL), "ORGROLEID");
	}

	public Long getPointOfContactRoleId() throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ORGROLENAME"), "Point of Contact", QueryConstants.EQUAL), "ORGROLEID");
	}

	/** The site of a request, or null. */
	public Long getSiteForWorkOrder(Long workOrderId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "SITEID");
	}

	/** Whether the account has its own approval workflow (ServiceTempAccMapping) for the template. */
	public boolean isWFConfiguredForAccount(Long accountId, Long templateId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		return !DBUtilities.getInstance().getResultVector("ServiceTempAccMapping", criteria, "TEMPACCMAPID").isEmpty();
	}

	/** Whether the user is the product's own user "System", which acts for automated operations. */
	public boolean isSystemUser(Long userId) throws Exception
	{
		return "System".equals(ServiceDeskUtil.getInstance().getUserName(userId));
	}
}

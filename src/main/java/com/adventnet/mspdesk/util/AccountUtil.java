package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts (AccountDefinition), their sites (AccountSiteMapping, named in SDOrganization) and the
 * accounts of users: a requester's account (RequesterAccountMapping) and the accounts of the
 * sites a user is mapped to (UserSiteMapping).
 */
public class AccountUtil
{
	private static final AccountUtil INSTANCE = new AccountUtil();

	public static AccountUtil getInstance()
	{
		return INSTANCE;
	}

	public String getAccountName(Long accountId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, QueryConstants.EQUAL), "ORG_NAME");
	}

	/** The account of a site, or null. */
	public Long getAccountForSite(Long siteId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	public Long getMSPOrganization() throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ISMSPORGANIZATION"), Boolean.TRUE, QueryConstants.EQUAL), "ORG_ID");
	}

	public boolean isMSPOrganization(Long accountId) throws Exception
	{
		return accountId != null && accountId.equals(getMSPOrganization());
	}

	/** The account a requester belongs to, or null. */
	public Long getRequesterAccount(Long userId) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	/** The requester's account, then the accounts of the user's sites, each once. */
	public ArrayList getUserAccounts(Long userId) throws Exception
	{
		ArrayList<Long> accounts = new ArrayList<>();
		Long requesterAccount = getRequesterAccount(userId);
		if (requesterAccount != null)
		{
			accounts.add(requesterAccount);
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL));
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AccountSiteMapping");
		while (rows.hasNext())
		{
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			if (!accounts.contains(accountId))
			{
				accounts.add(accountId);
			}
		}
		return accounts;
	}

	/** The account's sites, site id to site name, in site id order. */
	public Map getSitesForAccount(Long accountId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "ORG_ID"), true));
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), "SDOrganization", "ORG_ID", "NAME");
	}

	/** The account's default site, or null. */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountSiteMapping", "ISDEFAULTSITE"), Boolean.TRUE, QueryConstants.EQUAL));
		return (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", criteria, "SITEID");
	}

	/** Every account, account id to name, in account id order. */
	public Map getAllAccounts() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_ID"), true));
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), "AccountDefinition", "ORG_ID", "ORG_NAME");
	}

	/** The accounts the user can reach, id to name: every account for SDAdmin, else the user's accounts. */
	public Map getAllAccounts(Long userId) throws Exception
	{
		Map accounts = getAllAccounts();
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
		{
			accounts.keySet().retainAll(getUserAccounts(userId));
		}
		return accounts;
	}

	/** The account of that name (any case), or null. */
	public Long getMSPAccountId(String accountName) throws Exception
	{
		return (Long) findKey(getAllAccounts(), accountName);
	}

	/** The account of that name, made (SDOrganization, AccountDefinition) when there is none. */
	public Long getOrCreateAccount(String accountName) throws Exception
	{
		Long accountId = getMSPAccountId(accountName);
		if (accountId == null)
		{
			Row organization = new Row("SDOrganization");
			organization.set("NAME", accountName);
			accountId = (Long) organization.get("ORG_ID");
			Row account = new Row("AccountDefinition");
			account.set("ORG_ID", accountId);
			account.set("ORG_NAME", accountName);
			DataObject accountDO = DataAccessUtil.getInstance().constructDataObject();
			accountDO.addRow(organization);
			accountDO.addRow(account);
			DataAccessUtil.getInstance().add(accountDO);
		}
		return accountId;
	}

	/** The account's site of that name (any case), or null. */
	public Long getSiteId(Long accountId, String siteName) throws Exception
	{
		return (Long) findKey(getSitesForAccount(accountId), siteName);
	}

	/** Whether the user (the current user when null) can reach the account; see getAllAccounts(Long). */
	public boolean isUserPermittedForAccount(Long accountId, Object userId) throws Exception
	{
		return getAllAccounts(userId == null ? ServiceDeskUtil.getInstance().getUserId() : (Long) userId).containsKey(accountId);
	}

	private static Object findKey(Map map, String name)
	{
		for (Object entry : map.entrySet())
		{
			if (name.equalsIgnoreCase((String) ((Map.Entry) entry).getValue()))
			{
				return ((Map.Entry) entry).getKey();
			}
		}
		return null;
	}

	/**
	 * Whether the user may not act as a technician of the account: a user who is not a technician,
	 * or one limited to associated accounts (ViewAssociatedAccountData) whose accounts lack it.
	 */
	public boolean isTechRestrictedForAccount(Long accountId, Long userId) throws Exception
	{
		ServiceDeskUtil serviceDeskUtil = ServiceDeskUtil.getInstance();
		return !"Technician".equals(serviceDeskUtil.getUserType(userId))
				|| serviceDeskUtil.isUserContainsRole("ViewAssociatedAccountData", userId) && !getUserAccounts(userId).contains(accountId);
	}

	/** The account's sites that the user may see: all of them for an SDAdmin, else those of the user's sites. */
	public Map getSitesForAccount(Long accountId, Long userId) throws Exception
	{
		Map sites = getSitesForAccount(accountId);
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId))
		{
			sites.keySet().retainAll(ServiceDeskUtil.getInstance().getUserSites(userId).keySet());
		}
		return sites;
	}

	/** The details of the accounts the user can reach (getAllAccounts), by name; see getAccountDetails. */
	public DataObject getAllAccountDetails(Long userId, boolean additionalFields) throws Exception
	{
		return getAllAccountDetails(userId, null, 0, 0, additionalFields);
	}

	/**
	 * The details of the accounts the user can reach whose name contains the search text in any
	 * case, limit accounts from the from-th by name (a limit of 0: all).
	 */
	public DataObject getAllAccountDetails(Long userId, String searchString, int from, int limit, boolean additionalFields) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), getAllAccounts(userId).keySet(), QueryConstants.IN);
		if (searchString != null && !searchString.isEmpty())
		{
			criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), "*" + searchString + "*", QueryConstants.LIKE, false));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
		query.setRange(new Range(from, limit));
		return accountDetails(ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), "AccountDefinition", "ORG_ID", "ORG_NAME").keySet().toArray(), additionalFields);
	}

	public DataObject getAccountDetails(Long accountId, boolean additionalFields) throws Exception
	{
		return accountDetails(new Object[] {accountId}, additionalFields);
	}

	/**
	 * The accounts' SDOrganization rows by name, with their AccountDefinition, postal address,
	 * contact, advisory and CI rows (PortalAccounts, CI, BaseElement, ImpactDefinition); with
	 * additionalFields also the AccountCI row and the attributes of the CI's type.
	 */
	private DataObject accountDetails(Object[] accountIds, boolean additionalFields) throws Exception
	{
		List<String> joins = new ArrayList<>(Arrays.asList("SDOrganization AccountDefinition ORG_ID ORG_ID", "SDOrganization SDOrgPostalAddr ORG_ID ORG_ID",
				"SDOrgPostalAddr AaaPostalAddress POSTALADDR_ID POSTALADDR_ID", "SDOrganization SDOrgContactInfo ORG_ID ORG_ID",
				"SDOrgContactInfo AaaContactInfo CONTACTINFO_ID CONTACTINFO_ID", "AccountDefinition AccountAdvisory ORG_ID ACCOUNTID",
				"AccountDefinition PortalAccounts ORG_ID ACCOUNTID", "PortalAccounts CI CIID CIID", "CI BaseElement CIID CIID",
				"BaseElement ImpactDefinition IMPACTID IMPACTID"));
		if (additionalFields)
		{
			joins.addAll(Arrays.asList("CI AccountCI CIID CIID", "CI CITypeAttribute CITYPEID CITYPEID",
					"CITypeAttribute Attributes ATTRIBUTEID ATTRIBUTEID", "Attributes Datatype DATATYPEID DATATYPEID"));
		}
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		for (String join : joins)
		{
			String[] part = join.split(" ");
			query.addJoin(new Join(part[0], part[1], new String[] {part[2]}, new String[] {part[3]}, "AccountDefinition".equals(part[1]) ? 2 : 1));
			query.addSelectColumn(Column.getColumn(part[1], "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), accountIds, QueryConstants.IN));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		return DataAccessUtil.getInstance().get(query);
	}

	/** The account's mail domains (AccountMailDomain). */
	public List getMailDomains(Long accountId) throws Exception
	{
		return DBUtilities.getInstance().getResultVector("AccountMailDomain", new Criteria(Column.getColumn("AccountMailDomain", "ACCOUNTID"), accountId, QueryConstants.EQUAL), "DOMAINNAME");
	}

	/**
	 * The account additional fields for business rules: 0 "ALIASNAME", 1 their aliases, 2
	 * "COLUMNNAME", 3 their column names, 4 "FIELDTYPE", 5 their field types, 6 "PICKLIST", 7 the
	 * map of column name to its pick-list values in order.
	 */
	public Vector getAccAddFieldForBR() throws Exception
	{
		Vector aliases = new Vector();
		Vector columns = new Vector();
		Vector fieldTypes = new Vector();
		Map pickLists = new HashMap();
		Iterator fields = DataAccessUtil.getInstance().get("AccountUDFDefinition", null).getRows("AccountUDFDefinition");
		while (fields.hasNext())
		{
			Row field = (Row) fields.next();
			aliases.add(field.get("ALIASNAME"));
			columns.add(field.get("COLUMNNAME"));
			fieldTypes.add(field.get("FIELDTYPE"));
			pickLists.put(field.get("COLUMNNAME"), DBUtilities.getInstance().getResultVector("AccountUDFPickList", new Criteria(Column.getColumn("AccountUDFPickList", "COLUMNNAME"), field.get("COLUMNNAME"), QueryConstants.EQUAL), "PICKLISTVALUE"));
		}
		return new Vector(Arrays.asList("ALIASNAME", aliases, "COLUMNNAME", columns, "FIELDTYPE", fieldTypes, "PICKLIST", pickLists));
	}

	/** Every account, account id to name, as a map that cannot be changed. */
	public Map getAllAccounts_ReadOnly() throws Exception
	{
		return Collections.unmodifiableMap(getAllAccounts());
	}

	/**
	 * The technicians mapped (UserSiteMapping) to a site of the accounts, user id to name. The
	 * second and last arguments are not needed for that.
	 */
	public Object getAccountTechs(Long[] accountIds, Long userId, boolean flag) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), "AaaUser", "USER_ID", "FIRST_NAME");
	}

	/** The sites, each name followed by its account's name in brackets. */
	public Object getSiteHashWithAccountName(Map sites) throws Exception
	{
		Map named = new LinkedHashMap();
		for (Object siteId : sites.keySet())
		{
			named.put(siteId, sites.get(siteId) + " (" + getAccountName(getAccountForSite((Long) siteId)) + ")");
		}
		return named;
	}

	/** The accounts of the sites, account id to name. */
	public Object getAccountsForSites(ArrayList siteIds) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String[] {"ORG_ID"}, new String[] {"ACCOUNTID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteIds, QueryConstants.IN));
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get(query), "AccountDefinition", "ORG_ID", "ORG_NAME");
	}

	public Map getSitesForAccount(Long accountId, Long userId, boolean allAccounts) throws Exception
	{
		return getSitesForAccounts(new Long[] {accountId}, userId, allAccounts);
	}

	/**
	 * The sites of the accounts that the user may see (see getSitesForAccount(Long, Long)); with
	 * allAccounts, account 0 stands for every account.
	 */
	public Map getSitesForAccounts(Long[] accountIds, Long userId, boolean allAccounts) throws Exception
	{
		Map sites = new LinkedHashMap();
		for (Long accountId : accountIds)
		{
			for (Object id : allAccounts && accountId.longValue() == 0 ? getAllAccounts().keySet().toArray() : new Object[] {accountId})
			{
				sites.putAll(getSitesForAccount((Long) id, userId));
			}
		}
		return sites;
	}

	/** The user's accounts (getUserAccounts), not to be changed. */
	public Set getUserAccounts_ReadOnly(Long userId) throws Exception
	{
		return Collections.unmodifiableSet(new LinkedHashSet(getUserAccounts(userId)));
	}

	/** The accounts the user can reach (getAllAccounts(Long)), not to be changed. */
	public Map getAllAccounts_ReadOnly(Long userId) throws Exception
	{
		return Collections.unmodifiableMap(getAllAccounts(userId));
	}

	/** Support groups (QueueDefinition) at the sites of the accounts; null (all groups) when -1 is one of them. */
	public Criteria getAccountBasedCriteriaForSupportGroups(Long[] accountIds) throws Exception
	{
		if (Arrays.asList(accountIds).contains(-1L))
		{
			return null;
		}
		SelectQueryImpl sites = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		sites.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
		sites.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, QueryConstants.IN));
		return new Criteria(Column.getColumn("QueueDefinition", "SITEID"), new DerivedColumn("SITEID", sites), QueryConstants.IN);
	}

	/** The support groups of the accounts, and of the MSP organization too when asked, as [{id (text), name}]. */
	public JSONArray getSupportGroupForAccount(Long[] accountIds, Boolean withMSPGroups) throws Exception
	{
		ArrayList<Long> accounts = new ArrayList<>(Arrays.asList(accountIds));
		if (Boolean.TRUE.equals(withMSPGroups))
		{
			accounts.add(getMSPOrganization());
		}
		JSONArray groups = new JSONArray();
		Iterator rows = DataAccessUtil.getInstance().get("QueueDefinition", getAccountBasedCriteriaForSupportGroups(accounts.toArray(new Long[0]))).getRows("QueueDefinition");
		while (rows.hasNext())
		{
			Row row = (Row) rows.next();
			groups.put(new JSONObject().put("id", String.valueOf(row.get("QUEUEID"))).put("name", row.get("QUEUENAME")));
		}
		return groups;
	}
}

package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.calvodex.sdpod.v3api.APIContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.util.LabelValueBean;

/**
 * The help desk's utility members; it has every ServiceDeskUtil member.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil
{
	private static final HdServiceDeskUtil INSTANCE = new HdServiceDeskUtil();

	public static HdServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	/** The site whose settings of a module (4: groups) the site uses: the one it refers to, else itself. */
	public Long getReferedSiteID(Long siteId, int module) throws Exception
	{
		Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, module);
		return referedSiteId == null ? siteId : referedSiteId;
	}

	/** The key column's value to the value column's value, for each row of the table. */
	public Hashtable getAsHashtable(DataObject dataObject, String tableName, String keyColumn, String valueColumn)
	{
		return new Hashtable(toMap(dataObject, tableName, keyColumn, valueColumn));
	}

	/** Puts the options in the request attribute as a list of [key, name] lists, sorted by name. */
	public static void getAsArrayList(Map options, HttpServletRequest request, String attributeName)
	{
		ArrayList items = new ArrayList();
		for (Object key : options.keySet())
		{
			items.add(Arrays.asList(key, options.get(key)));
		}
		items.sort(Comparator.comparing(item -> String.valueOf(((List) item).get(1))));
		request.setAttribute(attributeName, items);
	}

	/** Puts the values in the request attribute as a list of [value, value] lists, in their order. */
	public static void getAsArrayList(Vector values, HttpServletRequest request, String attributeName)
	{
		ArrayList items = new ArrayList();
		for (Object value : values)
		{
			items.add(Arrays.asList(value, value));
		}
		request.setAttribute(attributeName, items);
	}

	/** Whether requests of the status are pending (not resolved or closed). */
	public boolean getIsPending(Long statusId) throws Exception
	{
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL), "ISPENDING"));
	}

	/** Whether any account has a site. */
	public boolean isSiteEnabled() throws Exception
	{
		return !DataAccessUtil.getInstance().get("AccountSiteMapping", null).isEmpty();
	}

	/** The requester's first site, or null. */
	public Long getRequesterSite(Long userId) throws Exception
	{
		return getUserSite(userId);
	}

	/** Every site of every account, site id to name. */
	public Map getAllSite() throws Exception
	{
		Map sites = new LinkedHashMap();
		for (Object accountId : AccountUtil.getInstance().getAllAccounts().keySet())
		{
			sites.putAll(AccountUtil.getInstance().getSitesForAccount((Long) accountId));
		}
		return sites;
	}

	/** Puts the map in the request under the name as label-value pairs, the default key's first. */
	public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String name, long defaultKey)
	{
		ArrayList list = new ArrayList();
		for (Object key : map.keySet())
		{
			list.add(String.valueOf(defaultKey).equals(String.valueOf(key)) ? 0 : list.size(), new LabelValueBean(String.valueOf(map.get(key)), String.valueOf(key)));
		}
		request.setAttribute(name, list);
	}

	/** Whether a technician makes the current v3 API call. */
	public boolean isTechnicianInAPIContext() throws Exception
	{
		return APIContext.getAPIRequest() != null && "Technician".equals(getUserType(APIContext.getLoggedInUserId()));
	}

	/** The id of the request status of that name, or null. */
	public Long getStatusID(String statusName) throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
	}
}

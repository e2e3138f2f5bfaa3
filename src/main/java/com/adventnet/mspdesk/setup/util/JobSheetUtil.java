package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.servlet.http.HttpServletRequest;

import org.jsoup.nodes.Entities;

/**
 * Job sheets (JobSheet): the printable templates of a request, their ${...} variables filled
 * with the request's values, and who may print them.
 */
public class JobSheetUtil
{
	private static final JobSheetUtil INSTANCE = new JobSheetUtil();
	private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)\\}");

	public static JobSheetUtil getInstance()
	{
		return INSTANCE;
	}

	public Long getDefaultJobSheetId() throws Exception
	{
		return (Long) DBUtilities.getInstance().getResultObject("JobSheet", new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL), "JOBSHEETID");
	}

	/** The job sheet's template, or null. */
	public String getJobSheetDescription(Long jobSheetId) throws Exception
	{
		return (String) DBUtilities.getInstance().getResultObject("JobSheet", new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), jobSheetId, QueryConstants.EQUAL), "JOBSHEETDESCRIPTION");
	}

	/**
	 * Whether the current user may print the job sheet of a request of this site, account, group
	 * and technician. Requesters may not. SDAdmin and technicians without a scoped view role may
	 * print any; a scoped technician prints the requests assigned to them and those of their
	 * sites, accounts or groups, as their view roles allow.
	 */
	public Boolean isUserPermittedForJobSheetPrintWO(Long siteId, Long accountId, Long queueId, Long technicianId) throws Exception
	{
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		Long userId = util.getUserId();
		if (UserAdminUtil.getInstance().isRequester(userId))
		{
			return false;
		}
		boolean site = util.isUserContainsRole("ViewAssociatedSiteData");
		boolean account = util.isUserContainsRole("ViewAssociatedAccountData");
		boolean queue = util.isUserContainsRole("ViewQueueReq");
		if (util.isUserContainsRole("SDAdmin") || !(site || account || queue || util.isUserContainsRole("ViewScopedReq")))
		{
			return true;
		}
		return userId.equals(technicianId) || site && util.getUserSites(userId).containsKey(siteId)
				|| account && AccountUtil.getInstance().getUserAccounts(userId).contains(accountId)
				|| queue && isTechnicianInQueue(userId, queueId);
	}

	private boolean isTechnicianInQueue(Long userId, Long queueId) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Queue_Technician"));
		query.addSelectColumn(Column.getColumn("Queue_Technician", "*"));
		query.addJoin(new Join("Queue_Technician", "PortalUsers", new String[] {"TECHNICIANID"}, new String[] {"ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, QueryConstants.EQUAL)));
		return !DataAccessUtil.getInstance().get(query).isEmpty();
	}

	/**
	 * Fills each ${Name} of the text with the request's value: a column of its rows in the data
	 * object (${WorkOrderID}, ${StatusID}, ${QueueName}, ...) or the name of its Requester,
	 * Technician, Site, Account or Status. Names ignore case; a variable without a value is left blank.
	 */
	public String replaceVariablesForJobSheet(String text, DataObject dataObject, Long workOrderId, Long jobSheetId, HttpServletRequest request) throws Exception
	{
		Map<String, Object> values = new HashMap<>();
		for (String table : dataObject.getTableNames())
		{
			for (Iterator rows = dataObject.getRows(table); rows.hasNext();)
			{
				((Row) rows.next()).getValues().forEach(values::putIfAbsent);
			}
		}
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		values.put("REQUESTER", util.getUserName((Long) values.get("REQUESTERID")));
		values.put("TECHNICIAN", util.getUserName((Long) values.get("OWNERID")));
		values.put("SITE", util.getSiteName((Long) values.get("SITEID")));
		values.put("ACCOUNT", AccountUtil.getInstance().getAccountName((Long) values.get("ACCOUNTID")));
		values.put("STATUS", DBUtilities.getInstance().getResultObject("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), values.get("STATUSID"), QueryConstants.EQUAL), "STATUSNAME"));
		Matcher matcher = VARIABLE.matcher(text);
		StringBuilder filled = new StringBuilder();
		while (matcher.find())
		{
			Object value = values.get(matcher.group(1).toUpperCase());
			matcher.appendReplacement(filled, Matcher.quoteReplacement(value == null ? "" : Entities.escape(String.valueOf(value))));
		}
		matcher.appendTail(filled);
		return filled.toString();
	}

	/** The job sheet's row, or the default job sheet's for null. */
	public DataObject getJobSheetDO(Long jobSheetId) throws Exception
	{
		Criteria criteria = jobSheetId == null ? new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL) : new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), jobSheetId, QueryConstants.EQUAL);
		return DataAccessUtil.getInstance().get("JobSheet", criteria);
	}

	/** Whether the request's job sheet is confirmed: the request was closed with sign-off (history operation SIGNOFF). */
	public boolean isJobSheetConfirmedForRequest(Long workOrderId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("WorkOrderHistory", "OPERATION"), "SIGNOFF", QueryConstants.EQUAL));
		return !DataAccessUtil.getInstance().get("WorkOrderHistory", criteria).isEmpty();
	}
}

/*
 * Extends the work order action with a job sheet print flow and helpers that fill request
 * attributes. execute always runs the parent action first. Only when woMode is "jobSheetPrintWO"
 * does it build a print preview for one or more requests and forward to "printPreviewPage" in
 * place of the parent's forward. For each request it loads the request data and checks that the
 * user may print job sheets for its site, account, queue and technician. It then either appends a
 * rendered job sheet page or records the request id as not closed. The private helpers build site
 * lists, flag contract details and preset a requester's account on the form.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPWorkOrderAction extends WorkOrderAction {
	private static Logger logger = Logger.getLogger(MSPWorkOrderAction.class.getName());

	@Override
	public ActionForward execute(final ActionMapping mapping, final ActionForm form, final HttpServletRequest request, final HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "Inside MSPWorkOrderAction");
		final WorkOrderForm fo = (WorkOrderForm) form;
		ActionForward af = null;
		final String woMode = request.getParameter("woMode");
		String woIdStr = request.getParameter("woID");
		Long woId = null;
		// When woID is absent, woIdStr is taken from the form but woId stays null. If woID is not
		// a number, the exception is printed and woId also stays null. In both cases the job sheet
		// branch reads its ids from woIDJS.
		if (woIdStr != null) {
			try {
				woId = new Long(woIdStr);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			woIdStr = fo.getWorkOrderID();
		}
		// The parent action runs on every call, including job sheet printing, so its effects on
		// the request happen before the preview is built.
		af = super.execute(mapping, form, request, response);
		String descr = "";
		if (woMode != null && woMode.equals("jobSheetPrintWO")) {
			String descrTemp = "";
			String notClosedReq = "";
			final String jobSheetId = request.getParameter("jId");
			Long jobsheetIdL = null;
			// A missing, empty or literal "null" jId falls back to the default job sheet. Any
			// other value must parse as a long or a NumberFormatException propagates.
			if (jobSheetId == null || jobSheetId.equals("null") || jobSheetId.equals("")) {
				jobsheetIdL = JobSheetUtil.getInstance().getDefaultJobSheetId();
			} else {
				jobsheetIdL = Long.parseLong(jobSheetId);
			}
			descrTemp = JobSheetUtil.getInstance().getJobSheetDescription(jobsheetIdL);
			String[] woIds = new String[1];
			// Without a single woID, ids come from the comma-separated woIDJS parameter, e.g.
			// "101,102" gives two entries, and each entry must parse as a long.
			if (woId == null) {
				final String woIdStrJS = request.getParameter("woIDJS");
				woIds = woIdStrJS.split(",");
			} else {
				woIds[0] = woId + "";
			}
			for (int i = 0; i < woIds.length; ++i) {
				woId = new Long(woIds[i]);
				final DataObject dobj = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", woId));
				dobj.getRow("WorkOrderAccountMapping");
				final Long siteID = (Long) dobj.getValue("WorkOrder", "SITEID", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
				final Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woId);
				MSPBillingUtil.getInstance().getContractId(woId);
				final Long queueID = (Long) dobj.getValue("QueueDefinition", "QUEUEID", (Criteria) null);
				final Long techID = (Long) dobj.getValue("WorkOrderStates", "OWNERID", (Criteria) null);
				final Long statusID = (Long) dobj.getValue("WorkOrderStates", "STATUSID", (Criteria) null);
				final Boolean isUserPermitted = JobSheetUtil.getInstance().isUserPermittedForJobSheetPrintWO(siteID, accountID, queueID, techID);
				// A single denied request ends the whole batch with a redirect to the error page,
				// even if earlier requests were already rendered.
				if (!isUserPermitted) {
					response.sendRedirect("/jsp/AuthError.jsp");
					// stop here so no job sheet content is built or forwarded
					return null;
				}
				// A pending request is only listed in notClosedReq unless the jobsheet
				// allow_anystatus setting is true; e.g. ids 101 and 102 with 101 pending gives
				// "101 " and one page.
				if (HdServiceDeskUtil.getInstance().getIsPending(statusID) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "allow_anystatus")) {
					notClosedReq = notClosedReq + woId + " ";
				} else {
					// The check uses the loop index, not the number of pages built so far, so if
					// the first request is skipped the second still gets the page-break prefix.
					if (i > 0) {
						descr = descr + "<p style='page-break-before: always;'>" + descrTemp;
					} else {
						descr = descrTemp;
					}
					// The whole accumulated text, not just the new page, is passed to
					// replaceVariablesForJobSheet with the current request's data.
					descr = JobSheetUtil.getInstance().replaceVariablesForJobSheet(descr, dobj, woId, jobsheetIdL, request);
				}
			}
			// Both attributes are set even when every request was skipped, in which case
			// PrintPreview is the empty string.
			request.setAttribute("notClosedReq", notClosedReq);
			request.setAttribute("PrintPreview", descr);
			return mapping.findForward("printPreviewPage");
		}
		return af;
	}

	/**
	 * Does nothing when sites are disabled. Otherwise it publishes either the requester's own site
	 * or a localized organization default under id 0 as "siteArrayList".
	 */
	private void setSitesListForRequester(final HttpServletRequest request, final Long userId) throws Exception {
		if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
			return;
		}
		final Long site = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
		final Map sites = new Hashtable(1);
		// A site of -1 is handled like no site. A site id missing from getAllSite leaves the map
		// empty.
		if (site != null && !site.equals(new Long(-1L))) {
			final String siteName = (String) HdServiceDeskUtil.getInstance().getAllSite().get(site);
			if (siteName != null) {
				sites.put(site, siteName);
			}
		} else {
			final ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
			sites.put(new Long(0L), bundle.getString("sdp.admin.org.technician.organizationdefault"));
		}
		HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", 0L);
	}

	private void setSitesListInRequest(final HttpServletRequest request, final Long woAccountId, final Long woId) throws Exception {
		if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
			return;
		}
		Map sitesList = null;
		final Long userId = ServiceDeskUtil.getInstance().getUserId();
		// Without an account, sites are fetched for account id 0 with the extra true flag;
		// otherwise they are fetched for the given account.
		if (woAccountId == null) {
			sitesList = AccountUtil.getInstance().getSitesForAccount(0L, userId, true);
		} else {
			sitesList = AccountUtil.getInstance().getSitesForAccount(woAccountId, userId);
		}
		final Long woSiteID = MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		// The work order's current site is added when the list lacks it, so its existing value
		// still appears as a choice.
		if (woSiteID != null && !sitesList.containsKey(woSiteID)) {
			final String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
			sitesList.put(woSiteID, siteName);
		}
		HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList", 0L);
	}

	private void setShowContractDetailsInRequest(final HttpServletRequest request) throws Exception {
		// The attribute is set only when the setting is true and is otherwise left absent.
		final boolean showContractDetails = MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("AccountContractDetails", "SHOW_CONTRACT_DETAILS_IN_REQUEST");
		if (showContractDetails) {
			request.setAttribute("showContractDetails", "true");
		}
	}

	private void setSitesListForTemplate(final HttpServletRequest request, final Long userId, final Long woId, final Long tempId) throws Exception {
		if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
			return;
		}
		Map sitesList = null;
		final ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
		ArrayList<Long> templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(tempId);
		// retainAll changes the list returned by getAccountsForTemplate in place, keeping only the
		// accounts the user also has; a null template list means all of the user's accounts are
		// used.
		if (templateAccounts != null) {
			templateAccounts.retainAll(userAccounts);
		} else {
			templateAccounts = userAccounts;
		}
		if (templateAccounts != null) {
			final int listSize = templateAccounts.size();
			// Sites are loaded only when at least one account remains; otherwise sitesList stays
			// null.
			if (listSize > 0) {
				final Long[] templateAccountsArray = templateAccounts.toArray(new Long[listSize]);
				sitesList = AccountUtil.getInstance().getSitesForAccounts(templateAccountsArray, userId, true);
			}
		}
		final Long woSiteID = MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
		if (woSiteID != null && !sitesList.containsKey(woSiteID)) {
			final String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
			sitesList.put(woSiteID, siteName);
		}
		HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList", 0L);
	}

	private void setAccountForRequester(final WorkOrderForm form) throws Exception {
		final Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
		// Applies only to requesters who are not of the sales rep user type; the form gets their
		// account id and name, or account id 0 when they have none.
		if (UserAdminUtil.getInstance().isRequester(currentUserId) && !ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
			final Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(currentUserId);
			if (requesterAccount != null) {
				form.setAccountID(requesterAccount);
				form.setAccountName(AccountUtil.getInstance().getAccountName(requesterAccount));
			} else {
				form.setAccountID(0L);
			}
		}
	}
}

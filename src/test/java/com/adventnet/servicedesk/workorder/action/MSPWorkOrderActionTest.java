/*
 * Drives the job sheet print preview of MSPWorkOrderAction through Struts, using a fake request
 * and response from TestSupport. The setup adds account 3 with site 4, and two requests of
 * requester 1 in different states, accounts and sites. print builds the parameters, runs the
 * action and returns three things: the forward's path (or the redirect the response recorded), and
 * the PrintPreview and notClosedReq request attributes. The tests cover leaving out pending
 * requests, filling the default job sheet template, and which requests a scoped technician may
 * print.
 */
package com.adventnet.servicedesk.workorder.action;

import static com.adventnet.servicedesk.TestSupport.execute;
import static org.junit.Assert.assertEquals;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.servicedesk.TestSupport;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPWorkOrderActionTest
{
	@Before
	public void setUp() throws Exception
	{
		TestSupport.newDatabase();
		// request 12 closed at the default site 2, request 15 open at site 3 of account 3
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (3, 'Acme'), (4, 'Acme HQ')");
		execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (3, 'Acme')");
		execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (4, 3)");
		execute("INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, SITEID) VALUES (12, 1, 2), (15, 1, 4)");
		execute("INSERT INTO WorkOrderAccountMapping VALUES (12, 1), (15, 3)");
		execute("INSERT INTO WorkOrderStates VALUES (12, 1, 4), (15, NULL, 1)");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
		System.clearProperty("sdp.db.url");
	}

	/** Runs the print preview: the forward's path (or the redirect), PrintPreview and notClosedReq. */
	private static String[] print(String... parameters) throws Exception
	{
		Map<String, String> params = new HashMap<>();
		params.put("woMode", "jobSheetPrintWO");
		// Parameters come as name, value pairs; an odd count makes parameters[i + 1] throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2)
		{
			params.put(parameters[i], parameters[i + 1]);
		}
		HttpServletRequest request = TestSupport.request("GET", params);
		Map<String, Object> sent = new HashMap<>();
		ActionMapping mapping = new ActionMapping();
		// Only printPreviewPage is registered here. Any other outcome must come back as a forward
		// the action builds itself or, when it returns null, as the redirect recorded in sent.
		mapping.addForwardConfig(new ActionForward("printPreviewPage", "/jsp/PrintPreview.jsp", false));
		ActionForward forward = new MSPWorkOrderAction().execute(mapping, new WorkOrderForm(), request, TestSupport.response(new StringWriter(), sent));
		return new String[] {forward == null ? (String) sent.get("redirect") : forward.getPath(), (String) request.getAttribute("PrintPreview"), (String) request.getAttribute("notClosedReq")};
	}

	@Test
	public void pendingRequestsAreLeftOutUnlessAnyStatusIsAllowed() throws Exception
	{
		String page = "<h3>Job Sheet</h3><p>Request ID: ";
		// By default only request 12 gets a page; request 15 is reported in notClosedReq, followed
		// by a trailing space.
		assertEquals("[/jsp/PrintPreview.jsp, " + page + "12</p>, 15 ]", Arrays.toString(print("woIDJS", "12,15")));
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'jobsheet' AND PARAMETER = 'allow_anystatus'");
		// With allow_anystatus turned on, both requests print, joined by a paragraph that starts a
		// new page.
		assertEquals(page + "12</p><p style='page-break-before: always;'>" + page + "15</p>", print("woIDJS", "12,15")[1]);
	}

	@Test
	public void theDefaultJobSheetIsFilledWithTheRequestsValues() throws Exception
	{
		// Clears every existing default flag, so that sheet 5 is the one picked when jId is null.
		execute("UPDATE JobSheet SET ISDEFAULT = FALSE");
		execute("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (7, 'Field <team>', 2)");
		execute("INSERT INTO WorkOrder_Queue VALUES (12, 7)");
		execute("INSERT INTO JobSheet (JOBSHEETID, JOBSHEETDESCRIPTION, ISDEFAULT) VALUES (5, '${workorderid} ${Requester}/${Technician} ${Site} ${Account} ${Status} ${QueueName} ${Other}', TRUE)");
		// Each placeholder is replaced by the request's value and the queue name is HTML-escaped.
		// The unknown ${Other} becomes empty, which leaves the trailing space.
		assertEquals("12 administrator/administrator Default Site MSP Organization Closed Field &lt;team&gt; ", print("woID", "12", "jId", "null")[1]);
		// jId 1 picks sheet 1 from the base data, whose output matches the pages of the first
		// test.
		assertEquals("<h3>Job Sheet</h3><p>Request ID: 12</p>", print("woID", "12", "jId", "1")[1]);
	}

	@Test
	public void aScopedTechnicianPrintsOnlyRequestsInScope() throws Exception
	{
		execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5, 'tech'), (6, 'requester')");
		execute("INSERT INTO PortalUsers (ID, USERID) VALUES (5, 5), (6, 6)");
		execute("INSERT INTO PortalTechnicians (ID) VALUES (5)");
		execute("INSERT INTO AaaUserRole VALUES (5, 12)");
		execute("INSERT INTO UserSiteMapping VALUES (5, 2)");
		SignInFilter.setUserId(5L);
		assertEquals("/jsp/PrintPreview.jsp", print("woID", "12")[0]);
		// Technician 5 is mapped only to site 2, so request 15 at site 4 makes the whole batch
		// fail.
		assertEquals("/jsp/AuthError.jsp", print("woIDJS", "12,15")[0]);
		// a request assigned to the technician, and one of a group the technician is in
		execute("UPDATE WorkOrderStates SET OWNERID = 5 WHERE WORKORDERID = 15");
		assertEquals("/jsp/PrintPreview.jsp", print("woID", "15")[0]);
		execute("UPDATE WorkOrderStates SET OWNERID = NULL WHERE WORKORDERID = 15");
		execute("INSERT INTO AaaUserRole VALUES (5, 10)");
		execute("INSERT INTO QueueDefinition (QUEUEID) VALUES (7)");
		execute("INSERT INTO WorkOrder_Queue VALUES (15, 7)");
		execute("INSERT INTO Queue_Technician VALUES (7, 5)");
		// Membership in queue 7, which holds request 15, also grants the print.
		assertEquals("/jsp/PrintPreview.jsp", print("woID", "15")[0]);
		SignInFilter.setUserId(6L);
		// Requester 6 is refused even for request 12.
		assertEquals("/jsp/AuthError.jsp", print("woID", "12")[0]);
	}
}

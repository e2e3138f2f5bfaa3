/*
 * Runs the MSP rule popup action with a mock request and checks which forward it picks and which
 * value list it puts in the itemArrayList attribute. The fixture holds two accounts, Acme (3) and
 * Globex (7), each with one site and one support group, plus a group with no site, so each case
 * shows how the list is narrowed by the account parameters, the site, the mode and the edition.
 * Codes the MSP action leaves to its base action, account custom fields, the SCP edition and the
 * archive and auto-assign flags are covered too.
 */
package com.adventnet.servicedesk.setup.action;

import static com.adventnet.servicedesk.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.adventnet.servicedesk.TestSupport;
import com.adventnet.servicedesk.setup.form.RulePopUpForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPRulePopupActionTest
{
	/**
	 * Kept from the last run so that items and the assertions can read its attributes.
	 */
	private HttpServletRequest request;

	@Before
	public void setUp() throws Exception
	{
		TestSupport.newDatabase();
		// Organizations 4 and 8 act as sites; AccountSiteMapping ties site 4 to Acme and site 8 to
		// Globex.
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (3, 'Acme'), (7, 'Globex'), (4, 'Acme HQ'), (8, 'Globex Plant')");
		execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (3, 'Acme'), (7, 'Globex')");
		execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (4, 3), (8, 7)");
		// Queue 1 belongs to Acme through site 4, queue 2 to Globex through site 8, and queue 3 to
		// no site.
		execute("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (1, 'Acme L1', 4), (2, 'Globex L1', 8), (3, 'Unassigned', NULL)");
	}

	@After
	public void tearDown()
	{
		for (String name : new String[] {"server.home", "sdp.db.url", "edition"})
		{
			System.clearProperty(name);
		}
		// Resets the thread-local map so that a value one test puts there is not seen by the next.
		MSPThreadLocal.set(null);
	}

	/** Runs the action with the parameters (name, value, ...) and gives the forward's path. */
	private String run(String... parameters) throws Exception
	{
		Map<String, String> map = new HashMap<>();
		// Parameters come as name and value pairs; an odd count would read past the end of the
		// array.
		for (int i = 0; i < parameters.length; i += 2)
		{
			map.put(parameters[i], parameters[i + 1]);
		}
		request = TestSupport.request("GET", map);
		RulePopUpForm form = new RulePopUpForm();
		form.setSelVal(map.get("selVal"));
		ActionMapping mapping = new ActionMapping();
		// Each forward name maps to /name.jsp, so the returned path shows which forward was picked
		// and any query string the action added.
		for (String name : new String[] {"ruleDiv", "textBox", "selectBox"})
		{
			mapping.addForwardConfig(new ActionForward(name, "/" + name + ".jsp", false));
		}
		return new MSPRulePopupAction().execute(mapping, form, request, TestSupport.response(new StringWriter(), new HashMap<>())).getPath();
	}

	private String items()
	{
		// String.valueOf turns a missing attribute into the text null.
		return String.valueOf(request.getAttribute("itemArrayList"));
	}

	@Test
	public void queuesAreScopedInEachMode() throws Exception
	{
		// 3#----#7 lists both accounts, so the queues of both sites are offered; the ruleDiv
		// forward passes the criteria and the popup type in the values attribute.
		assertEquals("/ruleDiv.jsp", run("selVal", "14", "mode", "forautoaction", "critId", "c1", "accountsList", "3#----#7"));
		assertEquals("[[1, Acme L1], [2, Globex L1]]", items());
		assertEquals("Group", ((Map) request.getAttribute("values")).get("criteria"));
		assertEquals("selectBox", ((Map) request.getAttribute("values")).get("popup"));
		run("selVal", "14", "mode", "forautoaction", "accountsList", "7");
		assertEquals("[[2, Globex L1]]", items());
		// The flag set to false also gives both accounts' queues, while no account parameter at
		// all gives only the queue that has no site.
		run("selVal", "14", "mode", "forautoaction", "customtriggerAllAccounts", "false");
		assertEquals("[[1, Acme L1], [2, Globex L1]]", items());
		run("selVal", "14", "mode", "forautoaction");
		assertEquals("[[3, Unassigned]]", items());
		// In edit mode the site picks the account, so site 4 gives only Acme L1, and the forward
		// path carries the criteria and the element parameters.
		assertEquals("/selectBox.jsp?criteria=Group&element1=null&element2=null&from=null&mode=edit", run("selVal", "14", "mode", "edit", "siteID", "4"));
		assertEquals("[[1, Acme L1]]", items());
	}

	@Test
	public void unparsableAndUnhandledCodesGoToTheBaseAction() throws Exception
	{
		// A code that is not a number falls back to the base action, which gives the text box and
		// no list.
		assertEquals("/textBox.jsp", run("selVal", "abc", "mode", "edit"));
		assertNull(request.getAttribute("itemArrayList"));
		execute("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1, 'Acme IT', 4), (2, 'Desk', NULL)");
		// Code 7 goes to the base action: element1 comes back URL-encoded as x+y, and the
		// department with no site is listed along with the one at site 4.
		assertEquals("/selectBox.jsp?criteria=Department&element1=x+y&element2=null&from=null&mode=edit", run("selVal", "7", "mode", "edit", "siteID", "4", "element1", "x y"));
		assertEquals("[[1, Acme IT], [2, Desk]]", items());
	}

	@Test
	public void accountFieldsGivePickListsWithoutTheDashAndTypes() throws Exception
	{
		execute("INSERT INTO AccountUDFDefinition (COLUMNNAME, ALIASNAME, FIELDTYPE) VALUES ('UDF_CHAR1', 'Tier', 'Pick List'), ('UDF_LONG1', 'Seats', 'Numeric Field')");
		// The dash entry is left out of the list.
		execute("INSERT INTO AccountUDFPickList (COLUMNNAME, PICKLISTVALUE) VALUES ('UDF_CHAR1', '-'), ('UDF_CHAR1', 'Gold'), ('UDF_CHAR1', 'Silver')");
		assertEquals("/selectBox.jsp?criteria=Tier&element1=null&element2=null&from=null&mode=edit", run("selVal", "ACC_UDF_CHAR1", "mode", "edit"));
		assertEquals("[[Gold, Gold], [Silver, Silver]]", items());
		// In forautoaction mode the popup type is textBox, yet the pick list is still given.
		run("selVal", "ACC_UDF_CHAR1", "mode", "forautoaction");
		assertEquals("textBox", ((Map) request.getAttribute("values")).get("popup"));
		assertEquals("[[Gold, Gold], [Silver, Silver]]", items());
		// A numeric field gives a text box with propType=long.
		assertEquals("/textBox.jsp?criteria=Seats&element1=null&element2=null&from=null&mode=edit&propType=long", run("selVal", "ACC_UDF_LONG1", "mode", "edit"));
	}

	@Test
	public void scpForcesAllAccounts() throws Exception
	{
		System.setProperty("edition", "SCP");
		// SCP treats the rule as covering all accounts, so the queues of both sites are listed,
		// but not the one without a site.
		run("selVal", "14", "mode", "forautoaction");
		assertEquals("[[1, Acme L1], [2, Globex L1]]", items());
		run("selVal", "600", "mode", "edit", "siteID", "4");
		// Code 600 lists accounts: under SCP all of them plus organization 1, which this test does
		// not insert; without SCP only Acme, the account of site 4.
		assertEquals("[[3, Acme], [7, Globex], [1, MSP Organization]]", items());
		System.clearProperty("edition");
		run("selVal", "600", "mode", "edit", "siteID", "4");
		assertEquals("[[3, Acme]]", items());
	}

	@Test
	public void archiveAndTechAutoAssignRunTheBaseAndRestoreTheThreadLocal() throws Exception
	{
		execute("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (1, 'Hardware'), (2, 'Acme Apps'), (3, 'Globex Apps')");
		execute("INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (1, NULL), (2, 3), (3, 7)");
		// The test changes the thread-local map here, and the same object must be in place after
		// each run.
		HashMap values = MSPThreadLocal.get();
		values.put("1", "3");
		run("selVal", "10", "mode", "edit", "siteID", "4");
		// Without a flag the list holds category 1, which has no account, and Acme's category 2,
		// sorted by name; Globex's category is left out.
		assertEquals("[[2, Acme Apps], [1, Hardware]]", items());
		for (String flag : new String[] {"isArchive", "isTechAutoAssign"})
		{
			// Either flag lists all three categories, Globex's included, and leaves the
			// thread-local map in place.
			run("selVal", "10", "mode", "edit", "siteID", "4", flag, "true");
			assertEquals("[[2, Acme Apps], [3, Globex Apps], [1, Hardware]]", items());
			assertSame(values, MSPThreadLocal.get());
		}
	}
}

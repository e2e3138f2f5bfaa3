/*
 * Exercises the lookups of MSPAPIAdminUtil for the MSP API. They cover queues of a site, requester
 * and technician searches scoped by site, account or signed-in user, requester and account details
 * with custom attributes, category trees, permission checks, contract usage, account contacts,
 * requester fields and product registration. setUp builds two accounts with sites, departments,
 * requesters, a technician with queues, and an impact level; the expected strings refer to these
 * by id and name. values, pick and rows flatten results into list text so that each expectation
 * fits one assertEquals.
 */
package com.calvodex.mspdesk.mspapi.util;

import static com.adventnet.servicedesk.TestSupport.execute;
import static com.adventnet.servicedesk.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.servicedesk.TestSupport;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPAPIAdminUtilTest
{
	private final MSPAPIAdminUtil util = MSPAPIAdminUtil.getInstance();

	/** Account Acme (10) with sites 11 and 12, Beta (20) with site 21; requesters Ann, Bob, Joanna, inactive Dana; technician Tom at site 12. */
	@Before
	public void setUp() throws Exception
	{
		TestSupport.newDatabase();
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (10, 'Acme'), (11, 'Acme North'), (12, 'Acme South'), (20, 'Beta'), (21, 'Beta HQ');"
				+ "INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (10, 'Acme'), (20, 'Beta');"
				+ "INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (11, 10), (12, 10), (21, 20);"
				+ "INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (31, 'Sales', 11), (32, 'Ops', 12), (33, 'HR', 21);"
				+ "INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (101, 'Ann'), (102, 'Bob'), (103, 'Joanna'), (104, 'Dana'), (201, 'Tom');"
				+ "INSERT INTO SDUser (USERID, STATUS) VALUES (101, 'ACTIVE'), (102, 'ACTIVE'), (103, 'ACTIVE'), (104, 'INACTIVE'), (201, 'ACTIVE');"
				+ "INSERT INTO UserDepartment (USERID, DEPTID) VALUES (101, 31), (102, 32), (103, 33), (104, 31), (201, 32);"
				+ "INSERT INTO PortalUsers (ID, USERID, CIID, COSTPERHOUR) VALUES (101, 101, 96, 0), (201, 201, NULL, 12.5);"
				+ "INSERT INTO PortalTechnicians (ID) VALUES (201);"
				+ "INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (201, 12), (1, 11);"
				+ "INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (301, 'ann@acme.com'), (302, 'tom@msp.com'), (303, 'help@acme.com');"
				+ "INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (101, 301), (201, 302);"
				+ "INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (41, 'Network', 12), (42, 'Desk', 21), (43, 'Default Desk', NULL);"
				+ "INSERT INTO Queue_Technician (QUEUEID, TECHNICIANID) VALUES (41, 201), (42, 201);"
				+ "INSERT INTO ImpactDefinition (IMPACTID, NAME) VALUES (1, 'High')");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
		System.clearProperty("sdp.db.url");
	}

	/**
	 * Keeps the list's order; an entry without the key shows as null.
	 */
	private static String values(List list, String key)
	{
		return list.stream().map(entry -> ((Map) entry).get(key)).collect(Collectors.toList()).toString();
	}

	/**
	 * Reads the keys in the given order; String.valueOf turns a missing key into the text null.
	 */
	private static String pick(Map map, String... keys)
	{
		return List.of(keys).stream().map(key -> String.valueOf(map.get(key))).collect(Collectors.toList()).toString();
	}

	@Test
	public void queuesOfASiteOfTheSiteItRefersToAndOfTheDefault() throws Exception
	{
		execute("INSERT INTO ReferedSiteMapping (SITEID, MODULE, REFEREDSITEID) VALUES (11, 4, 12)");
		assertEquals("{41=Network}", util.getQueues(12L).toString());
		// Site 11 has no queue of its own but refers to site 12, so it lists Network too.
		assertEquals("{41=Network}", util.getQueues(11L).toString());
		// -1 yields only the queue whose SITEID is null.
		assertEquals("{43=Default Desk}", util.getQueues(-1L).toString());
	}

	@Test
	public void requesterSearchIsScopedBySiteAccountOwnSitesOrSelf() throws Exception
	{
		// The term matches ignoring case and the surrounding spaces: Ann and Joanna contain an.
		// Dana also does but is inactive, so she is left out.
		assertEquals("[Ann, Joanna]", values(util.getRequesters(" an ", null, null, 0), "name"));
		// Site 11 holds Sales, where only Ann and the inactive Dana are.
		assertEquals("[Ann]", values(util.getRequesters(null, null, 11L, 0), "name"));
		// Account 10 covers sites 11 and 12, so technician Tom in Ops is listed along with the
		// requesters.
		assertEquals("[Ann, Bob, Tom]", values(util.getRequesters(null, 10L, null, 0), "name"));
		MSPThreadLocal.get().put("14", false);
		// With false under key 14 the search narrows to Ann, matching the site 11 that the setup
		// maps to user 1.
		assertEquals("[Ann]", values(util.getRequesters(null, null, null, 0), "name"));
		SignInFilter.setUserId(102L);
		// A signed-in requester sees only himself, even when asking for site 11.
		assertEquals("[Bob]", values(util.getRequesters(null, null, 11L, 0), "name"));
	}

	@Test
	public void requesterSearchGivesTenRowsByDefault() throws Exception
	{
		// SYSTEM_RANGE(500, 511) is inclusive and adds twelve active users, enough to reach both
		// limits below.
		execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) SELECT X, 'User' || X FROM SYSTEM_RANGE(500, 511);"
				+ "INSERT INTO SDUser (USERID, STATUS) SELECT X, 'ACTIVE' FROM SYSTEM_RANGE(500, 511)");
		// A limit of 0 falls back to ten rows.
		assertEquals(10, util.getRequesters(null, null, null, 0).size());
		assertEquals(15, util.getRequesters(null, null, null, 15).size());
	}

	@Test
	public void requesterDetailsCarrySiteAccountImpactAndAttributes() throws Exception
	{
		// Ann's CI 96 sits at site 11 with impact High. People gains the UDF_CHAR1 column, which
		// holds her Office value.
		execute("ALTER TABLE People ADD UDF_CHAR1 VARCHAR;"
				+ "INSERT INTO CI (CIID, CITYPEID, SITEID) VALUES (96, 2, 11); INSERT INTO BaseElement (CIID, IMPACTID) VALUES (96, 1);"
				+ "INSERT INTO People (CIID, UDF_CHAR1) VALUES (96, 'North wing');"
				+ "INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, COLUMNNAME, DATATYPEID) VALUES (1, 'Office', 'UDF_CHAR1', 1), (2, 'Badge', 'UDF_CHAR2', 1);"
				+ "INSERT INTO CITypeAttribute (CITYPEID, ATTRIBUTEID) VALUES (1, 1), (2, 2)");
		Map ann = (Map) util.getRequester(101L).get(0);
		// Badge has no stored value and shows as -.
		assertEquals("[101, ann@acme.com, Sales, Acme North, Acme, High, -, North wing]", pick(ann, "requesterid", "emailid", "department", "site", "account", "businessimpact", "Badge", "Office"));
		assertEquals(ann, util.getRequesterDetailsInMap(101L, true).get("Requester Details"));
		// Passing false leaves custom attributes such as Office out of the map.
		assertFalse(((Map) util.getRequesterDetailsInMap(101L, false).get("Requester Details")).containsKey("Office"));
	}

	@Test
	public void techniciansOfAGroupOrAccountWithTheirOwnAttributes() throws Exception
	{
		// Tom's CI type 3 carries the Skill attribute, which has no value.
		execute("UPDATE PortalUsers SET CIID = 97 WHERE ID = 201; INSERT INTO CI (CIID, CITYPEID, SITEID) VALUES (97, 3, 12);"
				+ "INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, COLUMNNAME, DATATYPEID) VALUES (5, 'Skill', 'UDF_CHAR5', 1);"
				+ "INSERT INTO CITypeAttribute (CITYPEID, ATTRIBUTEID) VALUES (3, 5)");
		ArrayList technicians = util.getTechnicians("41", null, null);
		assertEquals("[201] [12.5] [-]", values(technicians, "technicianid") + " " + values(technicians, "costperhour") + " " + values(technicians, "Skill"));
		// For account 10, the base data's administrator is listed after Tom.
		assertEquals("[Tom, administrator]", values(util.getTechnicians(null, null, "10"), "name"));
	}

	@Test
	public void groupTechniciansComeBeforeTheAllTechniciansBlock() throws Exception
	{
		String tom = " 201 Tom tom@msp.com Ops 12.5";
		// Group rows come first, Desk before Network, then one block with queue id 0 named
		// ALL_GROUPS_TECHNICIANS repeats each technician. Restricting to account 10 drops Desk,
		// whose site 21 belongs to Beta.
		assertEquals("[42 Desk" + tom + ", 41 Network" + tom + ", 0 ALL_GROUPS_TECHNICIANS" + tom + "]", rows(util.getGroupTechniciansDS(null, null)));
		assertEquals("[41 Network" + tom + ", 0 ALL_GROUPS_TECHNICIANS" + tom + "]", rows(util.getGroupTechniciansDS(null, "10")));
	}

	private static String rows(ArrayList rows)
	{
		// Each row is a String[] joined with spaces; any other element type fails the cast inside
		// the stream.
		return ((List<String[]>) rows).stream().map(row -> String.join(" ", row)).collect(Collectors.toList()).toString();
	}

	@Test
	public void csiModelHoldsTheAccountsAndAllAccountsCategories() throws Exception
	{
		// Category 52 is mapped to account -1, category 51 to Acme and category 53 only to Beta.
		execute("INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (51, 'Software'), (52, 'Hardware'), (53, 'Secret');"
				+ "INSERT INTO SubCategoryDefinition (SUBCATEGORYID, CATEGORYID, NAME, ISDELETED) VALUES (61, 51, 'Office', TRUE);"
				+ "INSERT INTO ItemDefinition (ITEMID, SUBCATEGORYID, NAME) VALUES (71, 61, 'Word');"
				+ "INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (51, 10), (52, -1), (53, 20)");
		// Hardware from the -1 mapping comes along with Acme's Software, in name order, and Secret
		// is left out. The deleted subcategory still appears, flagged, with its item nested under
		// it.
		assertEquals("details[{categoryid=52, name=Hardware, isdeleted=false}, {categoryid=51, name=Software, isdeleted=false}"
				+ "[{subcategoryid=61, name=Office, isdeleted=true}[{itemid=71, name=Word, isdeleted=false}]]]", util.getCSIModel(10L).toString());
	}

	@Test
	public void permissionsAndViewAllFromRolesOrTheThreadLocal() throws Exception
	{
		execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (102, 8), (103, 9), (201, 1), (201, 9)");
		assertTrue(util.isUserPermitted(102L));
		assertFalse(util.isUserPermitted(101L));
		// Ann has no role and may still view all; Joanna with role 9 may not, while Tom with roles
		// 1 and 9 may.
		assertTrue(util.canUserViewAll(101L));
		assertFalse(util.canUserViewAll(103L));
		assertTrue(util.canUserViewAll(201L));
		MSPThreadLocal.get().put("14", false);
		// With false under key 14, the check for the signed-in user turns false, while asking for
		// user 201 by id still gives true.
		assertFalse(util.canUserViewAll());
		assertTrue(util.canUserViewAll(201L));
	}

	@Test
	public void activeContractsInHoursAndRequests() throws Exception
	{
		execute("INSERT INTO ServicePlan (SERVICEPLANID, PLANTYPE, FIXEDMONTHLYUNITS) VALUES (81, 'Charge Per Hour', 1), (82, 'Fixed Requests', 5);"
				+ "INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, CONTRACTNAME, SERVICEPLANID, STARTDATE, EXPIRYDATE, ISACTIVECONTRACT, ISDEFAULT) VALUES"
				+ " (91, 10, 'Hours', 81, 1000, 2000, TRUE, TRUE), (92, 10, 'Tickets', 82, 1000, 2000, TRUE, FALSE), (93, 10, 'Old', 82, 1, 2, FALSE, FALSE);"
				+ "INSERT INTO BillCycle (CONTRACTID, CONSUMEDUNITS) VALUES (91, 5400000), (92, 7), (93, 1)");
		// getBundle throws MissingResourceException unless ApplicationResources is on the test
		// classpath.
		ArrayList<String[]> contracts = util.getActiveContractDetails(10L, ResourceBundle.getBundle("ApplicationResources"));
		// Contract 93 is inactive and absent. For Hours, 5400000 consumed units show as 1:30,
		// which is 90 minutes if read as milliseconds. For Tickets, 7 used of 5 fixed units leaves
		// -2.
		assertEquals("[1000 2000 1:30 0:0 Hours 91 Hours true, 1000 2000 7 -2 Requests 92 Tickets false]", rows(contracts));
	}

	@Test
	public void accountContactAndAccountsOfTheUsersSites() throws Exception
	{
		execute("INSERT INTO SDOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (10, 303)");
		// Contact 303 is tied to account 10; Beta has no contact, so its result is empty.
		assertEquals("help@acme.com", util.getAccountContactDetails(10L, 201L).getFirstValue("AaaContactInfo", "EMAILID"));
		assertTrue(util.getAccountContactDetails(20L, 201L).isEmpty());
		// With the * pattern, user 1 gets two accounts, not the three listed later in this class,
		// and m* matches MSP Organization.
		assertEquals(2, util.getAllAccounts(1L, "*", 0, 10).size("AccountDefinition"));
		assertEquals("MSP Organization", util.getAllAccounts(1L, "m*", 0, 10).getFirstValue("AccountDefinition", "ORG_NAME"));
	}

	@Test
	public void accountDetailsFullForAdminsOrIntegrationsLimitedForRequesters() throws Exception
	{
		execute("ALTER TABLE AccountCI ADD UDF_CHAR1 VARCHAR;"
				+ "INSERT INTO SDOrgContactInfo (ORG_ID, CONTACTINFO_ID) VALUES (10, 303);"
				+ "INSERT INTO AaaPostalAddress (POSTALADDR_ID, CITY) VALUES (401, 'Pune'); INSERT INTO SDOrgPostalAddr (ORG_ID, POSTALADDR_ID) VALUES (10, 401);"
				+ "INSERT INTO AccountAdvisory (ACCOUNTID, ADVISORY, ISENABLED) VALUES (10, 'Storm', TRUE);"
				+ "INSERT INTO PortalAccounts (ACCOUNTID, CIID) VALUES (10, 95); INSERT INTO CI (CIID, CITYPEID) VALUES (95, 4);"
				+ "INSERT INTO BaseElement (CIID, IMPACTID) VALUES (95, 1); INSERT INTO AccountCI (CIID, UDF_CHAR1) VALUES (95, 'C-7');"
				+ "INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, COLUMNNAME, DATATYPEID) VALUES (3, 'Contract No', 'UDF_CHAR1', 1);"
				+ "INSERT INTO CITypeAttribute (CITYPEID, ATTRIBUTEID) VALUES (4, 3);"
				+ "INSERT INTO AccountMailDomain (ACCOUNTID, DOMAINNAME) VALUES (10, 'acme.com');"
				+ "INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (101, 10)");
		Map full = (Map) util.getAccountDetailsInMap(10L, true).get("Account Details");
		// The domain list comes back as JSON array text.
		assertEquals("[Pune, help@acme.com, Storm, High, C-7, [\"acme.com\"]]", pick(full, "City", "EmailId", "Advisory", "BusinessImpact", "Contract No", "domainname"));
		// Without a term, all three accounts come back in name order.
		assertEquals("[Acme, Beta, MSP Organization]", values(util.getAccountDetailsInVector(false), "AccountName"));
		// With no term, arguments 1, 1 give the second name, Beta; CM matches Acme, ignoring case.
		assertEquals("[Beta] [Acme]", values(util.getAccountDetailsInVector("", 1, 1, false), "AccountName") + " " + values(util.getAccountDetailsInVector("CM", 0, 5, false), "AccountName"));
		SignInFilter.setUserId(101L);
		// Requester Ann of account 10 sees only the account id, name and domains.
		assertEquals("{AccountId=10, AccountName=Acme, domainname=[\"acme.com\"]}", util.getAccountDetailsInMap(10L, true).get("Account Details").toString());
		MSPThreadLocal.get().put("FromInteg", true);
		// Marking the call as coming from an integration brings back the full details for the same
		// requester.
		assertEquals("Pune", ((Map) util.getAccountDetailsInMap(10L, true).get("Account Details")).get("City"));
	}

	@Test
	public void requesterFieldsAndProductRegistration() throws Exception
	{
		assertEquals("[First Name, Middle Name, Last Name, Full Name, Description, Domain Name, Login Name, User Password, Service Request Approver, EmployeeID, Site, Department Name, Account Id, E-Mail, Phone, Mobile]",
				util.getRequesterFields("Monitor").toString());
		// Monitor is refused, while ApplicationsManager is registered and sets
		// EnableV1APIConverter in GlobalConfig.
		assertFalse(util.registerProduct("Monitor"));
		assertTrue(util.registerProduct("ApplicationsManager"));
		assertEquals("true", value("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'EnableV1APIConverter'"));
	}
}

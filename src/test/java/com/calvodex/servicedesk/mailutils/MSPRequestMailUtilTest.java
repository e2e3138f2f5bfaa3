/*
 * Tests MSPRequestMailUtil, the singleton that fills a request bean from an incoming mail. The
 * tests cover which account and site a user ends up with, account fields read from the mail, user
 * lookup input, template availability, the account chosen from To and Cc addresses with its
 * one-time reason, group sites and who may reply to a request. Every test starts from the same
 * database of two accounts, their sites and a handful of users, built in setUp. The signed-in user
 * is set through SignInFilter before each placement, and edition and GlobalConfig values switch
 * the rules.
 */
package com.calvodex.servicedesk.mailutils;

import static com.adventnet.servicedesk.TestSupport.execute;
import static com.adventnet.servicedesk.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.servicedesk.TestSupport;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.servicedesk.mail.core.IncomingMail;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPRequestMailUtilTest
{
	/**
	 * One shared instance serves every test, so the request-account reason it holds can outlast a
	 * test. setUp drains it for that reason.
	 */
	private final MSPRequestMailUtil util = MSPRequestMailUtil.getInstance();

	// Accounts Acme 10 (sites 11 default, 12) and Globex 20 (site 21); requesters alice 100, bob 101
	// of Acme, mia 102 of the MSP organization, account manager amy 104 and siteless rex 105 of Acme;
	// technician tom 103 of site 11.
	@Before
	public void setUp() throws Exception
	{
		TestSupport.newDatabase();
		// The third column of AccountSiteMapping marks the default site of each account: 11 for
		// account 10 and 21 for account 20. Account 20 has a mail domain but no support address,
		// and organization 1 gets its own support address.
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (10, 'Acme'), (11, 'Acme HQ'), (12, 'Acme Branch'), (20, 'Globex'), (21, 'Globex HQ');"
				+ "INSERT INTO AccountDefinition (ORG_ID, ORG_NAME, SUPPORT_EMAIL) VALUES (10, 'Acme', 'help@acme.com'), (20, 'Globex', NULL);"
				+ "UPDATE AccountDefinition SET SUPPORT_EMAIL = 'help@msp.com' WHERE ORG_ID = 1;"
				+ "INSERT INTO AccountSiteMapping VALUES (11, 10, TRUE), (12, 10, FALSE), (21, 20, TRUE);"
				+ "INSERT INTO AccountMailDomain (ACCOUNTID, DOMAINNAME) VALUES (20, 'globex.com');"
				+ "INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (100, 'alice'), (101, 'bob'), (102, 'mia'), (103, 'tom'), (104, 'amy'), (105, 'rex');"
				+ "INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (101, 'bob@acme.com'), (103, 'tom@msp.com'), (100, 'alice@acme.com');"
				+ "INSERT INTO AaaUserContactInfo VALUES (101, 101), (103, 103), (100, 100);"
				+ "INSERT INTO RequesterAccountMapping VALUES (100, 10), (101, 10), (102, 1), (104, 10), (105, 10);"
				+ "INSERT INTO UserSiteMapping VALUES (100, 11), (101, 12), (102, 2), (103, 11), (104, 11);"
				+ "INSERT INTO PortalUsers (ID, USERID) VALUES (103, 103); INSERT INTO PortalTechnicians VALUES (103);"
				+ "INSERT INTO AaaUserRole VALUES (104, 13)");
		// Reading the reason also clears it, as the To-address test shows, so this call empties
		// whatever an earlier test left behind.
		util.getRequestAccountReason();
	}

	@After
	public void tearDown()
	{
		System.clearProperty("edition");
	}

	private static MSPWorkOrder bean(String json)
	{
		MSPWorkOrder bean = new MSPWorkOrder();
		JSONObject source = new JSONObject(json);
		// Only top-level keys are copied, and nested objects such as account and site go in as
		// JSONObjects.
		source.keySet().forEach(key -> bean.put(key, source.get(key)));
		return bean;
	}

	/** The account and site that removeExtraFieldsInBean gives a mail of the user. */
	private String place(long userId, String json) throws Exception
	{
		// The user is set both as the signed-in user and as the argument. Each placement must also
		// drop mailAddressBasedAccount from the bean, and an unset account or site prints as
		// "null".
		SignInFilter.setUserId(userId);
		MSPWorkOrder bean = bean(json);
		util.removeExtraFieldsInBean(bean, "add", userId);
		assertFalse(bean.has("mailAddressBasedAccount"));
		return bean.getAccountID() + "/" + bean.getSiteID();
	}

	@Test
	public void accountFieldsOfTheMailGoToTheBeanAccount() throws Exception
	{
		MSPWorkOrder bean = new MSPWorkOrder();
		assertTrue(util.handleForOtherFields("Account", "Acme", bean, null, null));
		// Both "Account" and "ACCOUNTID" land in the bean's account object, as name and as the
		// string id "10". Any other field returns false and is left for the caller.
		assertTrue(util.handleForOtherFields("ACCOUNTID", "10", bean, null, null));
		assertFalse(util.handleForOtherFields("priority", "High", bean, null, null));
		assertEquals("{\"account\":{\"name\":\"Acme\",\"id\":\"10\"}}", bean.toString());
		HashSet<String> skipFields = new HashSet<>();
		util.modifySkipFields(skipFields);
		assertEquals(Collections.singleton("account"), skipFields);
	}

	@Test
	public void aRequesterGetsOwnSiteAndAnAccountManagerANamedSiteOfTheAccount() throws Exception
	{
		// Requester 100 names account 20 and site 21, yet still gets their own account 10 and site
		// 11.
		assertEquals("10/11", place(100, "{account: {id: 20}, site: {id: 21}}"));
		// Naming another requester of the same account, with an address in different case, still
		// leaves requester 100 on their own site 11 rather than site 12 of the named requester.
		assertEquals("10/11", place(100, "{requester: {email_id: 'BOB@acme.com'}}"));
		// The account manager's site name is matched without regard to case and picks site 12 of
		// account 10.
		assertEquals("10/12", place(104, "{requester: {name: 'bob'}, site: {name: 'acme branch'}}"));
		// Site 21 is not in account 10, so the named requester's site 12 is used instead.
		assertEquals("10/12", place(104, "{requester: {name: 'bob'}, site: {id: 21}}"));
		// User 105 has no site, so the account from the mail address, 20, is used, with its
		// default site 21.
		assertEquals("20/21", place(105, "{mailAddressBasedAccount: 20}"));
		assertEquals("null/null", place(105, "{}"));
	}

	@Test
	public void othersGetCheckedMailValuesElseTheToAccountElseTheMSPOrganization() throws Exception
	{
		assertEquals("20/21", place(102, "{account: {name: 'Globex'}, site: {id: 21}}"));
		assertEquals("10/11", place(103, "{account: {name: 'Acme'}, site: {name: 'Acme Branch'}}"));
		assertEquals("10/11", place(103, "{site: {id: 11}}"));
		assertEquals("20/21", place(103, "{account: {id: 20}, mailAddressBasedAccount: 20}"));
		// Without the mail-address account, the account 20 and site 21 given in the mail are not
		// used, and the result is the MSP organization 1 with site 11.
		assertEquals("1/11", place(103, "{account: {id: 20}, site: {id: 21}}"));
		System.setProperty("edition", "SCP");
		assertEquals("null/null", place(103, "{}"));
		// Naming an unknown account as user 1 creates a new AccountDefinition row and leaves the
		// site unset.
		String created = place(1, "{account: {name: 'Initech'}}");
		assertEquals(value("SELECT ORG_ID FROM AccountDefinition WHERE ORG_NAME = 'Initech'") + "/null", created);
	}

	@Test
	public void userSearchAndInputTakeTheMailAccount() throws Exception
	{
		HashMap userMap = new HashMap();
		// For a technician search the map is left untouched. For a requester search the account
		// name is matched without regard to case, giving 10.
		util.modifySearchUserMap(userMap, bean("{account: {name: 'acme'}}"), "technician");
		assertTrue(userMap.isEmpty());
		util.modifySearchUserMap(userMap, bean("{account: {name: 'acme'}}"), "requester");
		assertEquals(10L, userMap.get("accountId"));
		// An unknown account name falls back to the mail-address account 20.
		util.modifySearchUserMap(userMap, bean("{account: {name: 'none'}, mailAddressBasedAccount: 20}"), "requester");
		assertEquals(20L, userMap.get("accountId"));
		JSONObject input = new JSONObject();
		util.modifyUserInputJSON(input, bean("{account: {name: 'Globex'}}"));
		assertEquals("{\"account\":{\"id\":20}}", input.toString());
		util.modifyUserInputJSON(input, bean("{}"));
		// A bean with no account writes an explicit JSONObject.NULL rather than leaving the key
		// out.
		assertEquals(JSONObject.NULL, input.get("account"));
	}

	@Test
	public void aTemplateServesTheAccountsItNames() throws Exception
	{
		// Template 5 is mapped to account 20, template 6 has no mapping and template 7 is marked
		// deleted.
		execute("INSERT INTO RequestTemplate_List (TEMPLATEID, ISDELETED) VALUES (5, FALSE), (6, FALSE), (7, TRUE);"
				+ "INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (5, 20)");
		// A template without mappings serves any account. A mapped one serves only its own
		// accounts. A bean without an account, or a deleted template, gets false.
		assertTrue(util.checkTemplateAvailability(6L, bean("{account: {id: 10}}")));
		assertTrue(util.checkTemplateAvailability(5L, bean("{account: {id: 20}}")));
		assertFalse(util.checkTemplateAvailability(5L, bean("{account: {id: 10}}")));
		assertFalse(util.checkTemplateAvailability(6L, bean("{}")));
		assertFalse(util.checkTemplateAvailability(7L, bean("{account: {id: 10}}")));
	}

	@Test
	public void theToAndCcAccountIsParkedOrHandledWithItsReasonReadOnce() throws Exception
	{
		IncomingMail mail = new IncomingMail("mia@msp.com", "Help <HELP@acme.com>", "Not Provided");
		mail.userId = 100L;
		MSPWorkOrder bean = bean("{}");
		util.setAdditionalPropertiesInWOBean(bean, mail);
		assertEquals(10L, bean.get("mailAddressBasedAccount"));
		// The reason is handed out once, and the next read gives null.
		assertEquals("{\"request_account_reason\":\"TOADDRESS\"}", util.getRequestAccountReason().toString());
		assertNull(util.getRequestAccountReason());
		bean = bean("{}");
		assertFalse(util.handledAccountForNormalMail(bean, mail));
		assertNull(bean.getAccountID());
		mail = new IncomingMail("tom@msp.com", null, "x@globex.com");
		mail.userId = 100L;
		util.getRequestAccountReason();
		assertFalse(util.handledAccountForNormalMail(bean("{}"), mail));
		assertNull(util.getRequestAccountReason());
		mail.userId = 102L;
		bean = bean("{requester: {id: 102}}");
		// Requester 102 of the MSP organization is placed on account 20 with its default site 21,
		// taken from that address.
		assertTrue(util.handledAccountForNormalMail(bean, mail));
		assertEquals("20/21", bean.getAccountID() + "/" + bean.getSiteID());
		// A mail to the MSP organization's own support address is not handled.
		assertFalse(util.handledAccountForNormalMail(bean("{}"), new IncomingMail("", "help@msp.com", null)));
		// A bean that already carries an account counts as handled.
		assertTrue(util.handledAccountForNormalMail(bean("{account: {id: 10}}"), mail));
	}

	@Test
	public void theGroupSiteIsKeptOnlyWhereItFitsTheRequestSite() throws Exception
	{
		// Group 30 sits in site 21, group 31 in site 12, and group 32 has no site.
		execute("INSERT INTO QueueDefinition (QUEUEID, SITEID) VALUES (30, 21), (31, 12), (32, NULL);"
				+ "INSERT INTO ReferedSiteMapping VALUES (12, 4, 2)");
		// Site 12 of group 31 is in the same account 10 as request site 11, so the group's site is
		// returned.
		assertEquals(Long.valueOf(12), util.getSiteFromGroup(31L, bean("{site: {id: 11}}")));
		MSPWorkOrder bean = bean("{site: {id: 11}, requester: {id: 100}, group: {id: 30}}");
		// Group 30's site 21 lies outside requester 100's account 10, so the request site 11 is
		// kept and the group is removed from the bean.
		assertEquals(Long.valueOf(11), util.getSiteFromGroup(30L, bean));
		assertFalse(bean.has("group"));
		assertEquals(Long.valueOf(21), util.getSiteFromGroup(30L, bean("{site: {id: 11}, requester: {id: 1}}")));
		assertEquals(Long.valueOf(12), util.getSiteFromGroup(32L, bean("{account: {id: 10}, site: {name: 'Acme Branch'}}")));
		assertEquals(Long.valueOf(11), util.getSiteFromGroup(32L, bean("{account: {name: 'Acme'}}")));
		// With AllowRequesterAcrossAccount switched on, group 30's site 21 is returned even
		// against request site 11.
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'AllowRequesterAcrossAccount'");
		assertEquals(Long.valueOf(21), util.getSiteFromGroup(30L, bean("{site: {id: 11}}")));
		assertEquals(Long.valueOf(11), util.getSiteFromGroup(32L, bean("{site: {id: 11}}")));
		assertNull(util.getSiteFromGroup(32L, bean("{site: {id: 12}}")));
		System.setProperty("edition", "SCP");
		// Under the SCP edition, a group without a site gives null.
		assertNull(util.getSiteFromGroup(32L, bean("{site: {id: 11}}")));
	}

	@Test
	public void anMSPRequesterNamingASiteNeverMatchesTheRequesterSite() throws Exception
	{
		// Requester 102 is mapped to site 2 but belongs to the MSP organization, so the comparison
		// is false.
		assertFalse(util.compareRequesterSiteWithInputSite(102L, 2L));
		assertTrue(util.compareRequesterSiteWithInputSite(100L, 11L));
		assertFalse(util.compareRequesterSiteWithInputSite(100L, 12L));
	}

	private boolean reply(long workOrderId, String from) throws Exception
	{
		// A reply counts as kept when the lookup returns a data object rather than null.
		return util.getWODOFromParentID(workOrderId, new IncomingMail(from, null, null)) != null;
	}

	@Test
	public void aReplyIsKeptOnlyForSendersWhoMaySeeTheRequest() throws Exception
	{
		// Work order 50 belongs to account 10 with requester 101, and work order 51 belongs to
		// account 20 with no requester.
		execute("INSERT INTO WorkOrder (WORKORDERID, REQUESTERID) VALUES (50, 101), (51, NULL);"
				+ "INSERT INTO WorkOrderAccountMapping VALUES (50, 10), (51, 20)");
		assertTrue(reply(50, "bob@acme.com"));
		// Another requester of account 10, and a technician of site 11 in account 10, may both
		// reply to work order 50. Neither may reply to work order 51 of account 20.
		assertTrue(reply(50, "alice@acme.com"));
		assertTrue(reply(50, "tom@msp.com"));
		assertFalse(reply(51, "tom@msp.com"));
		assertFalse(reply(51, "alice@acme.com"));
		assertFalse(reply(50, "stranger@acme.com"));
		// Listing the technician's address under SecureRequestDetailsForTech, or setting
		// AllTechnicians, lets them reply to work order 51. Turning SecureRequestDetails off
		// admits any sender.
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'x@msp.com,tom@msp.com' WHERE PARAMETER = 'SecureRequestDetailsForTech'");
		assertTrue(reply(51, "tom@msp.com"));
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'AllTechnicians' WHERE PARAMETER = 'SecureRequestDetailsForTech'");
		assertTrue(reply(51, "tom@msp.com"));
		execute("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'SecureRequestDetails'");
		assertTrue(reply(51, "stranger@acme.com"));
	}

	@Test
	public void aRequesterNamedInAMailIsNoTechnicianAndTheAdministratorReachesEveryAccount() throws Exception
	{
		execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (106, 'ted'); INSERT INTO UserSiteMapping VALUES (106, 21);"
				+ "INSERT INTO PortalUsers (ID, USERID) VALUES (106, 106); INSERT INTO PortalTechnicians VALUES (106);"
				+ "INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (1, 'admin@msp.com'); INSERT INTO AaaUserContactInfo VALUES (1, 1);"
				+ "INSERT INTO WorkOrder (WORKORDERID, REQUESTERID) VALUES (51, NULL); INSERT INTO WorkOrderAccountMapping VALUES (51, 20)");
		// Technician 106 named as requester by the account manager is not taken as a requester, so
		// the manager's own 10/11 is used.
		assertEquals("10/11", place(104, "{requester: {name: 'ted'}}"));
		assertTrue(reply(51, "admin@msp.com"));
		IncomingMail mail = new IncomingMail("admin@msp.com", "help@acme.com", null);
		mail.userId = 1L;
		MSPWorkOrder bean = bean("{}");
		// Mail sent by user 1 to account 10's support address takes account 10.
		util.setAdditionalPropertiesInWOBean(bean, mail);
		assertEquals(10L, bean.get("mailAddressBasedAccount"));
	}
}

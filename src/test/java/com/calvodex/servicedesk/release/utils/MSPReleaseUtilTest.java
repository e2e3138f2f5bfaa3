/*
 * Tests MSPReleaseUtil's account rules for releases: whether a user fits a user type and the
 * release's or template's accounts, reading a release's account, limiting request and release
 * associations, and the account name variable for notifications. It builds on MSPProjectUtilTest's
 * fixture and adds releases and work orders mapped to accounts 10, 20 and organization 1.
 */
package com.calvodex.servicedesk.release.utils;

import static com.adventnet.servicedesk.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.project.util.MSPProjectUtilTest;

import java.util.ResourceBundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPReleaseUtilTest
{
	private final MSPReleaseUtil util = MSPReleaseUtil.getInstance();

	@Before
	public void setUp() throws Exception
	{
		MSPProjectUtilTest.accountsAndUsers();
		execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (7, 15), (8, 15)");
		// Release 203 has no account.
		execute("INSERT INTO ReleaseDetails (RELEASEID, ACCOUNTID) VALUES (200, 10), (201, 1), (202, 20), (203, NULL)");
		execute("INSERT INTO WorkOrder (WORKORDERID) VALUES (300), (301), (302)");
		execute("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (300, 10), (301, 20), (302, 1)");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
		System.clearProperty("sdp.db.url");
	}

	/**
	 * Returns false only for the Owner validation error. Any other exception fails the test.
	 */
	private boolean valid(String userType, long userId, String release, String template) throws Exception
	{
		try
		{
			util.validateUserForUserType(userType, new JSONObject().put("id", userId), "Owner", new JSONObject(release), template == null ? null : new JSONObject(template));
			return true;
		}
		catch (SDPAPIException e)
		{
			assertEquals("Invalid input value for Owner", e.getMessage());
			return false;
		}
	}

	@Test
	public void usersMustFitTheirTypeAndTheAccount() throws Exception
	{
		String acme = "{\"account\": {\"id\": 10}}";
		String zeta = "{\"account\": {\"id\": 20}}";
		// Under "SDRM", technician 7 of site 11 fits account 10 but not 20, technician 8 without a
		// site fits 20, and requester 5 fits neither.
		assertTrue(valid("SDRM", 7, acme, null));
		assertFalse(valid("SDRM", 7, zeta, null));
		assertTrue(valid("SDRM", 8, zeta, null));
		assertFalse(valid("SDRM", 5, acme, null));
		// Under "ALL", requesters must belong to the release account: 5 of account 10 passes and 6
		// of account 20 fails.
		assertTrue(valid("ALL", 5, acme, null));
		assertFalse(valid("ALL", 6, acme, null));
		assertTrue(valid("ST", 7, zeta, null));

		String accounts = "{\"id\": 1, \"associated_accounts\": [{\"id\": 20}, {\"id\": 10}]}";
		String noAccounts = "{\"id\": 1, \"associated_accounts\": []}";
		// When the release names no account, the template's associated accounts decide. Requester
		// 5 of account 10 passes, and requester 9 of organization 1 fails.
		assertTrue(valid("ALL", 5, "{}", accounts));
		assertFalse(valid("ALL", 9, "{}", accounts));
		assertFalse(valid("ST", 5, "{}", accounts));
		// For "ST" an empty associated list admits requester 5, a non-empty one rejects them, and
		// a site outside technician 7's account also fails.
		assertTrue(valid("ST", 5, "{}", noAccounts));
		assertFalse(valid("SDRM", 5, "{}", noAccounts));
		assertFalse(valid("ST", 7, "{\"site\": {\"id\": 21}}", noAccounts));
	}

	@Test
	public void releaseAccountComesFromTheReleaseGet() throws Exception
	{
		assertEquals(Long.valueOf(10), util.getReleaseAccountId(200L));
		try
		{
			// A release whose account is null makes the lookup throw JSONException.
			util.getReleaseAccountId(203L);
			fail();
		}
		catch (JSONException e)
		{
			// the release has no account
		}
	}

	private static String ids(String table, String column, Criteria criteria) throws Exception
	{
		return MSPProjectUtilTest.values(DataAccessUtil.getInstance().get(table, criteria), table, column).toString();
	}

	@Test
	public void associationsAreLimitedToTheAccountAndTheMSPOrganization() throws Exception
	{
		Entity release = Entity.getByName("release");
		Entity request = Entity.getByName("request");
		// From request 300 of account 10, the releases offered are those of account 10 and of the
		// MSP organization 1.
		assertEquals("[200, 201]", ids("ReleaseDetails", "RELEASEID", util.appendReleaseAssociationCriteria(null, request, release, 300L)));
		Criteria base = new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), new Long[] {300L, 301L}, QueryConstants.IN);
		assertEquals("[300]", ids("WorkOrder", "WORKORDERID", util.appendReleaseAssociationCriteria(base, release, request, 200L)));
		// For a release of organization 1 the base criteria come back as the same object,
		// unchanged.
		assertSame(base, util.appendReleaseAssociationCriteria(base, release, request, 201L));
	}

	@Test
	public void notificationsNameTheAccount()
	{
		// The ${account.name} variable of a release notification is labelled "Account".
		assertEquals("Account", util.getReleaseVariables(ResourceBundle.getBundle("ApplicationResources"), "release", true).get("${account.name}"));
	}
}

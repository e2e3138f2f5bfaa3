/*
 * Tests MSPProjectUtil's account rules for projects: which projects a user lists, the account
 * saved on add and update, the checks on requesters, sites and departments against an account, and
 * who may be a project member. accountsAndUsers builds the shared account and user fixture, and
 * MSPReleaseUtilTest reuses both it and values. The account in use travels in MSPThreadLocal under
 * key "1" next to the signed-in user.
 */
package com.calvodex.servicedesk.project.util;

import static com.adventnet.servicedesk.TestSupport.execute;
import static com.adventnet.servicedesk.TestSupport.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.TestSupport;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.project.form.MSPProjectForm;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPProjectUtilTest
{
	/**
	 * Accounts 10 (site 11) and 20 (site 21); requesters 5 (account 10), 6 (20) and 9 (the MSP
	 * organization, 1); technician 7 of site 11 limited to associated accounts, technician 8.
	 */
	public static void accountsAndUsers() throws Exception
	{
		TestSupport.newDatabase();
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (10, 'Acme'), (11, 'Acme HQ'), (20, 'Zeta'), (21, 'Zeta HQ')");
		execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (10, 'Acme'), (20, 'Zeta')");
		execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (11, 10), (21, 20)");
		execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5, 'r5'), (6, 'r6'), (7, 't7'), (8, 't8'), (9, 'r9')");
		// Every fixture user gets an SDUser row, which the member query below reads.
		execute("INSERT INTO SDUser (USERID) VALUES (5), (6), (7), (8), (9)");
		execute("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (5, 10), (6, 20), (9, 1)");
		execute("INSERT INTO PortalUsers (ID, USERID) VALUES (7, 7), (8, 8)");
		execute("INSERT INTO PortalTechnicians (ID) VALUES (7), (8)");
		execute("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (7, 11)");
		execute("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (7, 11)");
	}

	@Before
	public void setUp() throws Exception
	{
		accountsAndUsers();
		// Project 103 gets no account mapping, and technician 7 is made a member of project 101.
		execute("INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (100, 'Acme plan'), (101, 'Zeta plan'), (102, 'MSP plan'), (103, 'No account')");
		execute("INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (100, 10), (101, 20), (102, 1)");
		execute("INSERT INTO ProjectMembers (PROJECTID, USERID) VALUES (101, 7)");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("server.home");
		System.clearProperty("sdp.db.url");
	}

	public static Set<Object> values(DataObject dob, String table, String column)
	{
		// A TreeSet sorts the values and drops duplicates, so results compare as stable strings
		// such as "[5, 9]". A null column value would throw NullPointerException.
		Set<Object> values = new TreeSet<>();
		for (Iterator rows = dob.getRows(table); rows.hasNext();)
		{
			values.add(((Row) rows.next()).get(column));
		}
		return values;
	}

	private static String projects(Long userId, String accountId) throws Exception
	{
		SignInFilter.setUserId(userId);
		// The account id is put in the thread-local before the query is built, and the same id is
		// also passed to the scoping call.
		MSPThreadLocal.get().put("1", accountId);
		SelectQuery sql = MSPProjectUtil.getInstance().getProjectTitleMapSQL(null, new HashMap(), null, null);
		MSPProjectUtil.getInstance().modifyProjectScopeSQL(sql, accountId);
		return values(DataAccessUtil.getInstance().get(sql), "ProjectDetails", "PROJECTID").toString();
	}

	@Test
	public void projectListIsScopedByAccount() throws Exception
	{
		// As administrator, account "10" lists only project 100. Account "0" lists every project
		// that has an account, which leaves out 103.
		assertEquals("[100]", projects(1L, "10"));
		assertEquals("[100, 101, 102]", projects(1L, "0"));
		// Technician 7 sees 100 through site 11 of account 10, and 101 as a member.
		assertEquals("[100, 101]", projects(7L, null));
		// Requester 6 is held to their own account 20 whatever account is passed in.
		assertEquals("[101]", projects(6L, "10"));
	}

	@Test
	public void addAndUpdateCarryTheAccount() throws Exception
	{
		MSPProjectUtil util = MSPProjectUtil.getInstance();
		SignInFilter.setUserId(5L);
		MSPProjectForm form = (MSPProjectForm) util.getProjectForm();
		form.setTitle("Portal");
		form.setStatusId(1L);
		Long projectId = util.addProjectToDB(form, null).getProjectId();
		// Adding a project as requester 5 sets the thread-local account to "10" and maps the
		// project to account 10.
		assertEquals("10", MSPThreadLocal.get().get("1"));
		assertEquals(10L, value("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = " + projectId));

		// an administrator saves it with no account
		SignInFilter.setUserId(1L);
		MSPThreadLocal.set(null);
		SelectQueryImpl query = util.getProjectSelectQuery();
		query.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), projectId, QueryConstants.EQUAL));
		form = new MSPProjectForm();
		form.setTitle("Renamed");
		util.updateProjectToDB(DataAccessUtil.getInstance().get(query), form, null);
		assertEquals("Renamed", value("SELECT TITLE FROM ProjectDetails WHERE PROJECTID = " + projectId));
		// The status is kept because the new form leaves it unset, while saving with no account
		// removes the mapping.
		assertEquals(1L, value("SELECT STATUSID FROM ProjectDetails WHERE PROJECTID = " + projectId));
		assertEquals(0L, value("SELECT COUNT(*) FROM ProjectAccMapping WHERE PROJECTID = " + projectId));
	}

	@Test
	public void projectAccounts() throws Exception
	{
		// Project 103 has no account and is left out of the map.
		assertEquals("{100=10, 101=20}", MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[] {100L, 101L, 103L}).toString());
	}

	@Test
	public void requestersSitesAndDepartmentsAreCheckedAgainstTheAccount() throws Exception
	{
		MSPProjectUtil util = MSPProjectUtil.getInstance();
		assertTrue(util.validateRequesterAndAccount(5L, 10L));
		assertFalse(util.validateRequesterAndAccount(5L, 20L));
		// Technician 7 fails the plain check but passes with the third argument true. Requester 9
		// of the MSP organization passes for account 10 only with the fourth argument true.
		assertFalse(util.validateRequesterAndAccount(7L, 10L));
		assertTrue(util.validateRequesterAndAccount(7L, 10L, true));
		assertTrue(util.validateRequesterAndAccount(9L, 10L, false, true));

		assertTrue(util.validateAccountAndSite(11L, 10L));
		assertFalse(util.validateAccountAndSite(21L, 10L));

		// Departments 30 and 31 share a name but sit in sites 11 and 21, so the lookup by name
		// also needs the account.
		execute("INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (30, 'Sales', 11), (31, 'Sales', 21)");
		assertTrue(util.validateAccountAndDepartment(30L, 10L));
		assertFalse(util.validateAccountAndDepartment(31L, 10L));
		assertEquals(Long.valueOf(31), util.getDeptIDWithAccountIDandDeptName(20L, "Sales"));
		assertNull(util.getDeptIDWithAccountIDandDeptName(10L, "Support"));

		// Site 2 passes this check, while site 11 does not.
		assertTrue(util.isUserAllowedForSite(2L));
		assertFalse(util.isUserAllowedForSite(11L));
	}

	private static String members(Long projectId) throws Exception
	{
		return values(DataAccessUtil.getInstance().get("SDUser", MSPProjectUtil.getInstance().getAllowedProjectMembersCriteria(projectId)), "SDUser", "USERID").toString();
	}

	@Test
	public void membersComeFromTheProjectAccountAndTheMSPOrganization() throws Exception
	{
		// Project members are the requesters of the project's account plus those of the MSP
		// organization. Technicians 7 and 8 are excluded, and project 102 of organization 1 gives
		// only 9.
		assertEquals("[5, 9]", members(100L));
		assertEquals("[9]", members(102L));
	}
}

/*
 * Checks the criteria MSPTaskScopeUtils builds to limit tasks, and requests that have tasks, to
 * what the signed-in user may see. The setup signs in user 2, who reaches account 4 through site
 * 3, and adds tasks on request 10 of account 4 and request 11 of account 1. Each test runs a
 * returned Criteria through ids and compares the sorted ids. Setting the edition system property
 * to SCP turns the account narrowing off, so tearDown clears it before the next test.
 */
package com.adventnet.servicedesk.tasks;

import static com.adventnet.servicedesk.TestSupport.execute;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.TestSupport;
import com.adventnet.servicedesk.utils.DBUtilities;

import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPTaskScopeUtilsTest
{
	private final MSPTaskScopeUtils utils = MSPTaskScopeUtils.getInstance();

	@Before
	public void setUp() throws Exception
	{
		TestSupport.newDatabase();
		// User 2 sees account 4 through its site 3; requests 10 (account 4) and 11 (account 1).
		execute("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2, 'tech')");
		execute("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (3, 'Site A'), (4, 'Account A')");
		execute("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (4, 'Account A')");
		execute("INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (3, 4)");
		execute("INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (2, 3)");
		execute("INSERT INTO WorkOrder (WORKORDERID) VALUES (10), (11)");
		execute("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (10, 4), (11, 1)");
		// Task 1 is owned by user 2, task 2 is a general task with no request, task 3 was neither
		// owned nor created by user 2, and task 4 was created by user 2 on a request of account 1.
		execute("INSERT INTO TaskDetails (TASKID, MODULE, ENTITYID, OWNERID, CREATEDBY, ACCOUNTID) VALUES"
				+ " (1, 'Request', 10, 2, 1, 4), (2, 'general', NULL, 1, 1, 4), (3, 'Request', 11, 1, 1, 1), (4, 'Request', 11, 1, 2, 1)");
		// Every test starts signed in as user 2; the first test switches to user 1 partway
		// through.
		SignInFilter.setUserId(2L);
	}

	@After
	public void tearDown()
	{
		System.clearProperty("edition");
	}

	/**
	 * The TreeSet sorts the values and drops duplicates, so the text reads like [1, 2] whatever
	 * order the database returns rows in.
	 */
	private static String ids(String table, String column, Criteria criteria) throws Exception
	{
		return new TreeSet<Object>(DBUtilities.getInstance().getResultVector(table, criteria, column)).toString();
	}

	@Test
	public void theScopeIsTheUsersOwnAndGeneralTasksAndNoneForAnAdministrator() throws Exception
	{
		// Task 3 is the only one left out, because user 2 neither owns it nor created it and it is
		// not general.
		assertEquals("[1, 2, 4]", ids("TaskDetails", "TASKID", utils.getScopeCriteriaForUser()));
		SignInFilter.setUserId(1L);
		assertNull(utils.getScopeCriteriaForUser());
	}

	@Test
	public void onlyReportsUnderTheMSPEditionAreNarrowedToTheUsersAccounts() throws Exception
	{
		// For reports, task 4 also drops out, because its account 1 is not one that user 2
		// reaches.
		assertEquals("[1, 2]", ids("TaskDetails", "TASKID", utils.getTaskListCriteria("Reports", null, null)));
		// Narrowed to request 11, only task 4 is in the user's scope, since task 3 on the same
		// request is not.
		assertEquals("[4]", ids("TaskDetails", "TASKID", utils.getTaskListCriteria("Request", 11L, null)));
		System.setProperty("edition", "SCP");
		assertEquals("[1, 2, 4]", ids("TaskDetails", "TASKID", utils.getTaskListCriteria("Reports", null, null)));
	}

	@Test
	public void moduleReportsGetRequestsWithTasksInScopeOnTheUsersAccountsExceptUnderSCP() throws Exception
	{
		String[] requestTable = {"WorkOrder", "WORKORDERID", null, null, "WorkOrderAccountMapping"};
		Column requestId = Column.getColumn("WorkOrder", "WORKORDERID");
		// Request 10 qualifies through task 1 on account 4; request 11 has task 4 in scope but
		// sits on account 1.
		assertEquals("[10]", ids("WorkOrder", "WORKORDERID", new Criteria(requestId, utils.getDerivedColumnForModuleReports(requestTable, "WorkOrder", "Request"), QueryConstants.IN)));
		System.setProperty("edition", "SCP");
		assertEquals("[10, 11]", ids("WorkOrder", "WORKORDERID", new Criteria(requestId, utils.getDerivedColumnForModuleReports(requestTable, "WorkOrder", "Request"), QueryConstants.IN)));
	}
}

/*
 * Tests MSPServiceCatalogUtil on a fixture of two accounts with their sites, users, departments
 * and requesters, rebuilt before each test. The tests save approval workflows per template and
 * account, then read approvers and flags back; they check which template settings apply to a site
 * or work order, filter services and templates by the account held in MSPThreadLocal, and list a
 * template's accounts and user groups. Account "0" and the string "null" both name the default
 * workflow, the one not tied to an account.
 */
package com.calvodex.servicedesk.utils;

import static com.adventnet.servicedesk.TestSupport.*;
import static org.junit.Assert.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.ListInfo;

import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class MSPServiceCatalogUtilTest
{
	private MSPServiceCatalogUtil util;

	@Before
	public void setUp() throws Exception
	{
		util = MSPServiceCatalogUtil.getInstance();
		accounts();
	}

	/** Accounts 5, 6 (sites 20, 21), users 10 (site 20), 11 (site 21), requesters 20 (of 5), 21 (of 6). */
	static void accounts() throws Exception
	{
		newDatabase();
		// User 10 is the only user with a contact email, ann@acme, which the tests read back as
		// email_id. Department Ops puts user 10 on site 20 of account 5, and Field puts user 11 on
		// site 21 of account 6.
		sql("INSERT INTO AccountDefinition (ORG_ID) VALUES (5), (6)",
				"INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (20, 5), (21, 6)",
				"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (10, 'Ann'), (11, 'Ben')",
				"INSERT INTO SDUser (USERID, STATUS) VALUES (10, 'ACTIVE'), (11, 'ACTIVE')",
				"INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (900, 'ann@acme')",
				"INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (10, 900)",
				"INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (30, 'Ops', 20), (31, 'Field', 21)",
				"INSERT INTO UserDepartment (USERID, DEPTID) VALUES (10, 30), (11, 31)",
				"INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (20, 5), (21, 6)");
	}

	static void sql(String... statements) throws Exception
	{
		for (String statement : statements)
		{
			execute(statement);
		}
	}

	/**
	 * Builds the stage map updateConfigForServiceTemplate takes from arguments shaped
	 * "<stage>:<approvers>", so "1:10,11" gives key Stage1Approval with value {"10", "11"}. Only
	 * the first character is read as the stage, so the colon must sit at index 1 and stages past 9
	 * cannot be written this way.
	 */
	static HashMap stages(String... stageApprovers)
	{
		HashMap map = new HashMap();
		for (String stage : stageApprovers)
		{
			map.put("Stage" + stage.charAt(0) + "Approval", stage.substring(2).split(","));
		}
		return map;
	}

	@Test
	public void workflowIsSavedReadBackAndDeleted() throws Exception
	{
		// A mutable copy, because the test renames stage 1 before the third save.
		HashMap<Integer, String> names = new HashMap<>(Map.of(1, "Managers", 2, "Level 2"));
		// Saves the default workflow of template 100 with SLA 7 and two stages: users 10 and 11,
		// then the role entry 1_orgRoleId.
		util.updateConfigForServiceTemplate("0", "100", 7L, true, false, true, false, stages("1:10,11", "2:1_orgRoleId"), names, false);
		JSONArray levels = util.getSelectedApproversForServiceTemplate(100L, 0L);
		// One level per saved stage.
		assertEquals(2, levels.length());
		JSONObject level = levels.getJSONObject(0);
		assertEquals("Managers", level.get("display_name"));
		assertEquals("ann@acme", level.getJSONObject("approvers").getJSONArray("users").getJSONObject(0).get("email_id"));

		// An account-5 workflow with user 10, so the next save can be seen to remove it.
		util.updateConfigForServiceTemplate("5", "100", null, false, true, false, false, stages("1:10"), names, false);
		names.put(1, "Leads");
		// The last argument true is expected to leave only the default workflow: the account-5
		// mapping and user 10's approver row go, stage 2 is dropped and stage 1 becomes Leads.
		util.updateConfigForServiceTemplate("0", "100", 7L, true, false, true, false, stages("1:11,12"), names, true);
		// This overload takes strings and keys the approvers by stage number as a Long.
		HashMap approvers = util.getSelectedApproversForServiceTemplate("100", "null");
		assertEquals(Set.of(1L), approvers.keySet());
		// Compared as a set because the test does not fix the order of approvers within a stage.
		assertEquals(Set.of("11", "12"), new HashSet((List) approvers.get(1L)));
		assertEquals("Leads", value("SELECT STAGENAME FROM TempAccToApproveMapping"));
		assertEquals(0L, value("SELECT COUNT(*) FROM ServiceTempAccMapping WHERE ACCOUNTID = 5"));
		assertEquals(0L, value("SELECT COUNT(*) FROM EscalateToN WHERE USERID = 10"));
		JSONObject config = util.getApprovalConfigurations(100L, 0L);
		assertTrue(config.getBoolean("approval_notification_on_create") && config.getBoolean("any_one_can_approve"));
		assertFalse(config.getBoolean("all_should_approve") || config.getBoolean("assign_tech_after_approve"));
		// Expected in this order: the role key 2_orgRoleId, then user 10, the fixture's only user
		// in a department on account 5's site 20.
		assertEquals(List.of("2_orgRoleId", "10"), new ArrayList(util.getApproversForAccount(5L).keySet()));
	}

	@Test
	public void resavingAStageKeepsEachApproverOnceAndDropsTheRemovedOnes() throws Exception
	{
		HashMap<Integer, String> names = new HashMap<>(Map.of(1, "Managers"));
		// The same stage is saved twice; the role 3 row must still be counted once afterwards.
		util.updateConfigForServiceTemplate("5", "100", null, false, true, false, false, stages("1:10,3_orgRoleId"), names, false);
		util.updateConfigForServiceTemplate("5", "100", null, false, true, false, false, stages("1:10,3_orgRoleId"), names, false);
		assertEquals(1L, value("SELECT COUNT(*) FROM EscalateToN WHERE ORGROLEID = 3"));
		// The row id of user 10 is kept so the third save can show that row is left in place, not
		// deleted and inserted again.
		Object userRow = value("SELECT ID FROM EscalateToN WHERE USERID = 10");
		// Stage 1 is saved again without 3_orgRoleId, so only that approver is expected to go.
		util.updateConfigForServiceTemplate("5", "100", null, false, true, false, false, stages("1:10"), names, false);
		assertEquals(0L, value("SELECT COUNT(*) FROM EscalateToN WHERE ORGROLEID = 3"));
		assertEquals(userRow, value("SELECT ID FROM EscalateToN WHERE USERID = 10"));
	}

	@Test
	public void templateFlagsFollowTheAccountOrTheDefaultWorkflow() throws Exception
	{
		// Template 100 is mapped to all accounts (-1) and has a default mapping plus one for
		// account 6; template 101 is mapped only to account 6. Work order 300 is on site 20 of
		// account 5, and 301 is on site 21 of account 6.
		sql("INSERT INTO RequestTemplate_List (TEMPLATEID, ISCATALOG, ALLSHOULDAPPROVE) VALUES (100, TRUE, FALSE), (101, FALSE, TRUE)",
				"INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (100, -1), (101, 6)",
				"INSERT INTO ServiceTempAccMapping VALUES (1, 100, NULL, NULL, 40, TRUE, TRUE, FALSE, TRUE), (2, 100, 6, NULL, 41, FALSE, FALSE, TRUE, FALSE)",
				"INSERT INTO TempAccToApproveMapping VALUES (1, 1, 50, NULL), (2, 1, 51, NULL)",
				"INSERT INTO WorkOrder (WORKORDERID, SITEID) VALUES (300, 20), (301, 21)",
				"INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (300, 5), (301, 6)");
		// Site 20 belongs to account 5, which has no mapping of its own, so it gets the default
		// values 40 and 50; site 21 belongs to account 6 and gets that account's 41 and 51.
		assertEquals(List.of(40L, 41L, 50L, 51L), List.of(util.getNotificationID(100L, 20L), util.getNotificationID(100L, 21L),
				util.getEscalateToIdForTemplate(100L, 20L), util.getEscalateToIdForTemplate(100L, 21L)));
		// The flags split the same way: site 20 reads the default row and site 21 reads account
		// 6's row.
		assertTrue(util.autoSendApprovalNotification(100L, null, 20L) && util.isAssignTechIfApprovedEnabled(100L, 20L));
		assertFalse(util.autoSendApprovalNotification(100L, null, 21L) || util.isAssignTechIfApprovedEnabled(100L, 21L));
		// Work orders are resolved to their account in the same way: 300 (account 5) takes the
		// default row, 301 (account 6) takes account 6's row.
		assertTrue(util.isAllShouldApproveConfigured(100L, 300L) && util.isFirstResponse(100L, 301L));
		assertFalse(util.isAllShouldApproveConfigured(100L, 301L) || util.isFirstResponse(100L, 300L));
		assertEquals(Boolean.TRUE, util.getTemplateRow(100L, 300L).get("AUTOAPPROVAL"));

		HashMap scope = new HashMap(Map.of("1", "5"));
		// Puts "5" under key "1" of this thread's map before the calls below.
		MSPThreadLocal.set(scope);
		assertTrue(util.isAllShouldApproveConfigured(101L, 300L));
		assertTrue(util.isCatalogTemplate(100L) && !util.isCatalogTemplate(101L));
		// The calls must leave this thread's map in place, not replace it.
		assertSame(scope, MSPThreadLocal.get());
	}

	@Test
	public void servicesAndTemplatesFollowTheThreadAccount() throws Exception
	{
		// Service sort orders are 2, 1 and 3. Service 1 has templates 100 (catalog, account 5),
		// 102 (account 6) and 103 (inactive, all accounts); service 2 has 101 (all accounts);
		// service 3 has none.
		sql("INSERT INTO ServiceDefinition (SERVICEID, SORTORDER) VALUES (1, 2), (2, 1), (3, 3)",
				"INSERT INTO RequestTemplate_List (TEMPLATEID, PARENT_SERVICE, ISCATALOG, STATUS) VALUES"
						+ " (100, 1, TRUE, 'ACTIVE'), (101, 2, FALSE, 'ACTIVE'), (102, 1, FALSE, 'ACTIVE'), (103, 1, TRUE, 'INACTIVE')",
				"INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (100, 5), (101, -1), (102, 6), (103, -1)",
				"INSERT INTO AaaUserRole (USER_ID, ROLE_ID) VALUES (1, 3)");
		// Key "15" holds the current request, which supplies persistentAccountId 5.
		MSPThreadLocal.get().put("15", request("GET", Map.of("persistentAccountId", "5")));
		// Listed by SORTORDER (service 2 is 1, service 1 is 2); service 3, which has no template,
		// is left out.
		assertEquals(List.of(2L, 1L), new ArrayList(util.getActiveServiceMap().keySet()));
		MSPThreadLocal.get().put("15", request("GET", Map.of("persistentAccountId", "5", "fromRequestCustomMenu", "true")));
		// With fromRequestCustomMenu set, service 3 is listed as well, still in sort order.
		assertEquals(List.of(2L, 1L, 3L), new ArrayList(util.getActiveServiceMap().keySet()));

		// Account 6 is expected to match two service rows, while account 0 gives no criteria at
		// all.
		assertEquals(2, DataAccessUtil.getInstance().get("ServiceDefinition", util.getCriteriaForAccountBasedServiceCategories(6L, 1L)).size("ServiceDefinition"));
		assertNull(util.getCriteriaForAccountBasedServiceCategories(0L, 1L));

		// From here on, key "1" names account 6.
		MSPThreadLocal.get().put("1", "6");
		SelectQuery templates = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
		templates.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
		// Three rows are expected: 101 and 103 (all accounts) and 102 (account 6). Template 100
		// belongs to account 5 and is left out.
		assertEquals(3, DataAccessUtil.getInstance().get(util.getModifiedSqlForRequestTemplate(templates, null)).size("RequestTemplate_List"));
		ArrayList merged = util.getMergedListForServiceCategory(1L);
		assertEquals(102L, ((Row) merged.get(0)).get("TEMPLATEID"));
		// Of service 1's templates, only 102 is expected: 100 is account 5's and 103 is inactive.
		assertEquals(1, merged.size());
		JSONObject search = new JSONObject("{search_criteria: [{field: associated_account, value: '5'}]}");
		// Searching for account 5 gives service 1's templates 100 (account 5) and 103 (all
		// accounts); the inactive 103 is still listed here.
		assertEquals("[{\"id\":100},{\"id\":103}]", util.getTemplatesForCategory(1L, true, true, null, null, new ListInfo(search)).toString());

		// The JSON gives service 1 sort order 1 and service 2 sort order 2.
		util.reorderCatalog(null, new JSONObject().put("1", 1).put("2", 2), "ServiceDefinition", "SERVICEID");
		assertEquals(2, value("SELECT SORTORDER FROM ServiceDefinition WHERE SERVICEID = 2"));
		// reorderCatalog leaves the account under key "1" as it was.
		assertEquals("6", MSPThreadLocal.get().get("1"));
	}

	@Test
	public void accountsAndUserGroupsOfATemplate() throws Exception
	{
		sql("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME) VALUES (100, 'Laptop'), (101, 'Any')",
				"INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (100, 5), (100, 6), (101, -1)",
				"INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID) VALUES (70, 5), (71, 5), (72, 6), (73, 6)",
				"INSERT INTO ServiceUserGroupMapping (SERVICETEMPLATEID, USERGROUPID) VALUES (100, 70)");
		// Template 100 is mapped to accounts 5 and 6. Template 101 is mapped to -1 and is expected
		// to read back as keys 1, 5 and 6, in that order.
		assertEquals(List.of(5L, 6L), new ArrayList(util.getAccountsForServiceTemplate("100").keySet()));
		assertEquals(List.of(1L, 5L, 6L), new ArrayList(util.getAccountsForServiceTemplate("101").keySet()));
		// The cast picks the Object overload. Of the four groups on accounts 5 and 6, three are
		// expected, with group 70, the one mapped to the template, first.
		JSONArray groups = util.getAccountsUserGroups((Object) 100L, new JSONObject());
		assertEquals(3, groups.length());
		assertEquals(70L, groups.getJSONObject(0).get("id"));
		// Limited to account 6, the expected groups are its own two, 72 and 73.
		assertEquals(List.of(72L, 73L), util.getAccountsUserGroupsIds(100L, new ArrayList(List.of(6L))));
	}
}

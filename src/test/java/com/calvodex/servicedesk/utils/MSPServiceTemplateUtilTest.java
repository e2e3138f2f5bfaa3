/*
 * Tests MSPServiceTemplateUtil on the MSPServiceCatalogUtilTest fixture. Template 100 has a
 * default workflow (SLA 7, user 10 at stage 1 named Managers) and an account-5 workflow (SLA 8,
 * user 11). The tests copy approval settings to another template, check which work order fields
 * are mandatory, and resolve approvers, user groups and SLA mappings for the requester set with
 * SignInFilter and the account held in AccountThreadLocal. tearDown clears that account so it does
 * not carry into the next test.
 */
package com.calvodex.servicedesk.utils;

import static com.adventnet.servicedesk.TestSupport.value;
import static com.calvodex.servicedesk.utils.MSPServiceCatalogUtilTest.*;
import static org.junit.Assert.*;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.servicedesk.common.FieldDetail;

import java.util.*;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPServiceTemplateUtilTest
{
	private MSPServiceTemplateUtil util = MSPServiceTemplateUtil.getInstance();
	private MSPServiceCatalogUtil catalog;

	@Before
	public void setUp() throws Exception
	{
		accounts();
		catalog = MSPServiceCatalogUtil.getInstance();
		catalog.updateConfigForServiceTemplate("0", "100", 7L, true, false, false, false, stages("1:10"), new HashMap<>(Map.of(1, "Managers")), false);
		catalog.updateConfigForServiceTemplate("5", "100", 8L, false, true, false, false, stages("1:11"), new HashMap<>(), false);
	}

	@After
	public void tearDown()
	{
		AccountThreadLocal.setAccountId(null);
	}

	@Test
	public void approvalsAreCopiedAndSiteIsMandatory() throws Exception
	{
		// Template 101 already has an account-5 row (900); the copy is expected to set
		// ALLSHOULDAPPROVE on it and to add a default row with SLA 7.
		sql("INSERT INTO ServiceTempAccMapping (TEMPACCMAPID, TEMPLATEID, ACCOUNTID) VALUES (900, 101, 5)");
		util.copyApprovalDetails(100L, 101L, false);
		assertEquals(7L, value("SELECT SLAID FROM ServiceTempAccMapping WHERE TEMPLATEID = 101 AND ACCOUNTID IS NULL"));
		assertEquals(true, value("SELECT ALLSHOULDAPPROVE FROM ServiceTempAccMapping WHERE TEMPACCMAPID = 900"));
		assertEquals(List.of("10"), catalog.getSelectedApproversForServiceTemplate("101", "null").get(1L));
		assertEquals(List.of("11"), catalog.getSelectedApproversForServiceTemplate("101", "5").get(1L));

		sql("INSERT INTO RequestTemplate_Fields (TEMPLATEID, FIELDNAME) VALUES (100, 'SUBJECT'), (100, 'SITEID')");
		List<FieldDetail> fields = util.getWorkOrderFieldDetails(null, 100L, "Technician", null, "new", null, false);
		// SITEID is expected to be mandatory even though SUBJECT is not.
		assertTrue(!fields.get(0).isMandatory() && fields.get(1).isMandatory());
	}

	@Test
	public void requesterGetsTheApproversAndSLAsOfTheirAccount() throws Exception
	{
		sql("INSERT INTO OrgRoles (ORGROLEID, ORGROLENAME, ASSOCIATEDENTITY) VALUES (3, 'Manager', 'Account')",
				"INSERT INTO OrgRoleUsers (ORGROLEID, ENTITYID, USERID) VALUES (3, 5, 10)",
				"INSERT INTO UserGroupsAccMapping (USERGROUPID, ACCOUNTID, USERGROUPNAME) VALUES (70, 5, 'A1'), (72, 6, 'B1')",
				"INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (12, 'Cy')", "INSERT INTO SDUser (USERID, STATUS) VALUES (12, 'ACTIVE')",
				"INSERT INTO UserDepartment (USERID, DEPTID) VALUES (12, 30)");
		// Requester 20 belongs to account 5 in the fixture.
		SignInFilter.setUserId(20L);
		// Account 5's approvers are expected to be users 10 and 12, both in Ops on site 20, with
		// an empty email for 12, plus that account's role 3.
		assertTrue(new JSONArray("[{users: [{email_id: 'ann@acme', name: Ann, id: '10'}, {email_id: '', name: Cy, id: '12'}]}, {org_roles: [{name: Manager, id: '3'}]}]").similar(util.getAccountApprovers(5L)));
		// For the role entry, EMAIL joins the member's name, email and department, each in
		// brackets.
		assertEquals(" [Ann] [ann@acme] [Ops]", util.getAccountApprovers(new Long[] {5L, 1L}).get("3_orgRoleId").get("EMAIL"));
		// Requester 20 gets account 5's stage-1 approver 11, and stage 2 has none.
		assertEquals(List.of("11"), util.getApproversForService(100L, 1));
		assertEquals(List.of(), util.getApproversForService(100L, 2));
		// Only group 70 is on the requester's account 5.
		assertEquals(List.of(70L), util.filterReqAccUgs(20L, new ArrayList<>(List.of(70L, 72L))));
		assertEquals(2, util.getServiceTemplateSLAAssociationsForMSP(20L).size("ServiceTempAccMapping"));
		AccountThreadLocal.setAccountId(6L);
		// With account 6 in AccountThreadLocal, the first SLA row is expected to be the default
		// workflow's 7.
		assertEquals(7L, util.getServiceTemplateSLAAssociationsForMSP(20L).getFirstValue("ServiceTempAccMapping", "SLAID"));
		SignInFilter.setUserId(21L);
		// Requester 21 is on account 6, which has no workflow of its own, so the default's user 10
		// is expected.
		assertEquals(List.of("10"), util.getApproversForService(100L, 1));
	}
}

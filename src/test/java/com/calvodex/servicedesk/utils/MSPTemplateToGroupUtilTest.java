/*
 * Tests how MSPTemplateToGroupUtil keeps template 100's technician groups in line with the
 * accounts or account groups named in the request. save puts a POST request under key "17" of
 * MSPThreadLocal and calls handleTechnicianGroups in edit mode. It then returns the template's
 * group ids, sorted and comma-joined, so each step checks the result of the step before it.
 */
package com.calvodex.servicedesk.utils;

import static com.adventnet.servicedesk.TestSupport.value;
import static com.calvodex.servicedesk.utils.MSPServiceCatalogUtilTest.*;
import static org.junit.Assert.assertEquals;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.TestSupport;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class MSPTemplateToGroupUtilTest
{
	private MSPTemplateToGroupUtil util;
	private DataObject rtDO;

	private Object save(String parameter, String value, Set old, String... groups) throws Exception
	{
		MSPThreadLocal.get().put("17", new SDRequestWrapper(TestSupport.request("POST", Map.of(parameter, value))));
		util.handleTechnicianGroups(rtDO, groups, old, "edit");
		return value("SELECT LISTAGG(GROUPID, ',') WITHIN GROUP (ORDER BY GROUPID) FROM TemplateToGroup WHERE TEMPLATEID = 100");
	}

	@Test
	public void groupsAreKeptForTheChosenAccounts() throws Exception
	{
		accounts();
		// Queues 80 and 81 are on the sites of accounts 5 and 6, and queue 82 is on site 2, which
		// no account here has. Account group 1 covers all accounts, and group 2 covers only
		// account 6.
		sql("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (80, 'Desk A', 20), (81, 'Desk B', 21), (82, 'NOC', 2)",
				"INSERT INTO RequestTemplate_List (TEMPLATEID) VALUES (100)",
				"INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (100, 5)",
				"INSERT INTO AccountGroup (AGID, ISALLACCOUNTS) VALUES (1, TRUE), (2, FALSE)",
				"INSERT INTO AccountGroupMapping (AGID, ACCOUNTID) VALUES (2, 6)");
		util = MSPTemplateToGroupUtil.getInstance();
		// Every RequestTemplate_List row is fetched, which is only template 100 here.
		rtDO = DataAccessUtil.getInstance().get("RequestTemplate_List", null);
		// Accounts 5 and 6 keep queues 80 and 81; queue 82 is dropped.
		assertEquals("80,81", save("associated_accounts", "[5,6]", Set.of(), "80", "81", "82"));
		// Group 2 (account 6) keeps only queue 81.
		assertEquals("81", save("associated_account_groups", "[2]", Set.of("80", "81"), "81", "82"));
		// Group 1 covers all accounts, so all three queues are kept, 82 included.
		assertEquals("80,81,82", save("associated_account_groups", "[1,2]", Set.of("81"), "80", "81", "82"));
		assertEquals(Map.of(80L, "Desk A"), util.getSelectedGroupsList(100L));
		assertEquals(2, util.getSelectedGroupsList(100L, new String[] {"1"}).size());
		assertEquals(3, util.getSelectedGroupsList(100L, null).size());
		// With no account groups chosen, queues 80 and 82 are expected to be kept.
		assertEquals("80,82", save("associated_account_groups", "[]", Set.of("80", "81", "82"), "80", "82"));
	}
}

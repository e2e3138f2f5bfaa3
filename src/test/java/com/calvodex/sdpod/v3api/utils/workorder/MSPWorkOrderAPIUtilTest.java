/*
 * Tests the MSP steps of MSPWorkOrderAPIUtil in the v3 API: billing when a request changes status,
 * approvals taken from account service templates, relabelling of the contract field in rule meta,
 * contract checks before saving, the account chosen for templates, and notification sender and
 * history. bean, event, close and preDB build MSPWorkOrder beans from short JSON strings and wrap
 * them in EntityEvents. The tests set the edition, AccountThreadLocal and APIContext, and tearDown
 * resets all three so that they do not carry into the next test.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import static com.adventnet.servicedesk.TestSupport.*;
import static org.junit.Assert.*;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MSPWorkOrderAPIUtilTest
{
	private final MSPWorkOrderAPIUtil util = MSPWorkOrderAPIUtil.getInstance();

	@Before
	public void setUp() throws Exception
	{
		newDatabase();
		// requests 5 (account 3), 6 (account 7); contracts 10 (default, per incident), 11 (fixed) of 3
		execute("INSERT INTO AccountDefinition (ORG_ID, SUPPORT_EMAIL) VALUES (3, 'help@acme')");
		execute("INSERT INTO WorkOrder (WORKORDERID, TEMPLATEID) VALUES (5, 50), (6, 50)");
		execute("INSERT INTO WorkOrderAccountMapping VALUES (5, 3), (6, 7)");
		execute("INSERT INTO ServicePlan (SERVICEPLANID, PLANTYPE) VALUES (1, 'Fixed Charge'), (2, 'Charge Per Incident')");
		execute("INSERT INTO AccountContract (CONTRACTID, ACCOUNTID, SERVICEPLANID, ISACTIVECONTRACT, ISDEFAULT) VALUES (10, 3, 2, TRUE, TRUE), (11, 3, 1, TRUE, FALSE), (12, 1, 2, TRUE, TRUE)");
		execute("INSERT INTO BillCycle (CONTRACTID) VALUES (10)");
		execute("INSERT INTO WorkOrderBilling VALUES (5, 10, TRUE), (6, 10, TRUE)");
	}

	@After
	public void tearDown()
	{
		System.clearProperty("edition");
		AccountThreadLocal.setAccountId(null);
		APIContext.setAPIRequest(null);
	}

	private static MSPWorkOrder bean(String json)
	{
		MSPWorkOrder bean = new MSPWorkOrder();
		// JSONObject.wrap turns the Maps and Lists from toMap back into JSONObject and JSONArray,
		// so nested values such as status read as objects. The parser also accepts the unquoted
		// keys and single quotes used in these strings.
		new JSONObject(json).toMap().forEach((key, v) -> bean.put(key, JSONObject.wrap(v)));
		return bean;
	}

	private static EntityEvent event(EventType type, MSPWorkOrder newBean, String oldBean)
	{
		APIRequest request = new APIRequest();
		// The operation is looked up by the event type's name. Each EventType used needs an
		// EntityOperation of the same name, or valueOf throws IllegalArgumentException.
		request.operation = EntityOperation.valueOf(type.name());
		return new EntityEvent(type, request, newBean, oldBean == null ? null : bean(oldBean));
	}

	private void close(EventType type, long id, long oldStatus, long newStatus) throws Exception
	{
		MSPWorkOrder newBean = bean("{id: " + id + ", status: {id: " + newStatus + "}}");
		// Only the new bean carries the id; the old one holds just the previous status.
		util.invokeStatusChangeRelatedOperation(newBean, event(type, newBean, "{status: {id: " + oldStatus + "}}"));
	}

	@Test
	public void aRequestIsBilledWhenItEntersClosed() throws Exception
	{
		close(EventType.ADD, 5, 1, 4);
		// Moving request 5 from status 1 to status 4 adds a cost row for contract 10 by user 1 and
		// raises its bill cycle to 1 unit. BillCycle has one row, so the cross join yields one
		// line.
		assertEquals("10 1 1", value("SELECT C.CONTRACTID || ' ' || ADDEDBY || ' ' || CONSUMEDUNITS FROM WorkOrderToCost C, BillCycle WHERE WORKORDERID = 5"));
		close(EventType.UPDATE, 6, 4, 4);
		// Staying in status 4 bills nothing more.
		assertEquals(1L, value("SELECT CONSUMEDUNITS FROM BillCycle"));
		close(EventType.UPDATE, 6, 1, 4);
		// Request 6 entering status 4 raises the count to 2.
		assertEquals(2L, value("SELECT CONSUMEDUNITS FROM BillCycle"));
	}

	@Test
	public void serviceTemplateApprovalsAreTheAccounts() throws Exception
	{
		execute("INSERT INTO RequestTemplate_List (TEMPLATEID, ISCATALOG) VALUES (50, TRUE)");
		execute("INSERT INTO ServiceTempAccMapping (TEMPLATEID, ACCOUNTID, ALLSHOULDAPPROVE, ASSIGNTECHIFAPPROVED) VALUES (50, 3, TRUE, TRUE)");
		// the default workflow, written through the data layer for its cache
		DataObject defaultWorkflow = new DataObject();
		Row row = new Row("ServiceTempAccMapping");
		row.set("TEMPLATEID", 50L);
		row.set("FIRSTRESPONSE", true);
		defaultWorkflow.addRow(row);
		// This row has no ACCOUNTID; it is the one that applies to request 6, whose account 7 has
		// no mapping of its own.
		DataAccessUtil.getInstance().add(defaultWorkflow);
		for (long wo = 5; wo <= 6; wo++)
		{
			DataObject woDO = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", wo));
			JSONObject approvals = util.getRequestDetailsJSON(null, wo, woDO, null, false).getJSONObject("request_template").getJSONObject("approval_configurations");
			// Request 5 takes account 3's all-should-approve setting, and request 6 the default's
			// any-one-can-approve. Both flags are compared in one string, so a failure names the
			// request.
			assertEquals(wo + " " + (wo == 5) + (wo == 6), wo + " " + approvals.get("all_should_approve") + approvals.get("any_one_can_approve"));
			// Only account 3's mapping sets ASSIGNTECHIFAPPROVED.
			assertEquals(wo == 5, util.getAssignTechIfApprovedValue(50L, wo, woDO));
		}
	}

	@Test
	public void theContractFieldOfRulesIsRelabelled() throws Exception
	{
		String meta = "{fields: {accountcontract: {display_name: 'x', type: 'lookup', api_name: 'y'}}}";
		// For a business-rule field update, the contract field is renamed Associate Contract and
		// loses its api_name.
		assertEquals("{\"fields\":{\"accountcontract\":{\"display_name\":\"Associate Contract\",\"type\":\"lookup\"}}}",
				util.getModifiedWFRuleActionMetaInfo("service_request_business_rule.field_update", new JSONObject(meta)).toString());
		JSONObject contract = util.getModifiedWFRuleCriteriaMetaInfo("request_timer.criteria", new JSONObject(meta)).getJSONObject("fields").getJSONObject("accountcontract");
		// For timer criteria, the field is renamed Contract and keeps its api_name.
		assertEquals("Contract y", contract.get("display_name") + " " + contract.get("api_name"));
	}

	private MSPWorkOrder preDB(EventType type, String newBean, String oldBean) throws Exception
	{
		// Every bean is request 5 of account 3, with the given fields added.
		MSPWorkOrder bean = bean("{id: 5, account: {id: 3}, " + newBean + "}");
		util.invokePreDBHandlingsInBean(event(type, bean, oldBean));
		return bean;
	}

	@Test
	public void contractsAreCheckedAndFixedChargeIsBillable() throws Exception
	{
		// Contract 12 belongs to account 1, so account 3's default contract 10 replaces it.
		assertEquals(10L, (long) preDB(EventType.ADD, "accountcontract: {id: 12}", null).getAccountcontractID());
		// Contract 11 is on a Fixed Charge plan, so the request is made billable.
		assertEquals(true, preDB(EventType.ADD, "accountcontract: {id: 11}", null).getIsBillableRequest());
		// per incident: kept once the job sheet is confirmed
		String old = "{accountcontract: {id: 10}, is_billable: false}";
		assertEquals(true, preDB(EventType.UPDATE, "accountcontract: {id: 10}, is_billable: true", old).getIsBillableRequest());
		execute("INSERT INTO WorkOrderHistory (WORKORDERID, OPERATION) VALUES (5, 'SIGNOFF')");
		// Once the history holds a SIGNOFF entry, the change to billable is turned back to false.
		assertEquals(false, preDB(EventType.UPDATE, "accountcontract: {id: 10}, is_billable: true", old).getIsBillableRequest());
		System.setProperty("edition", "SCP");
		// Under SCP the foreign contract 12 is kept.
		assertEquals(12L, (long) preDB(EventType.ADD, "accountcontract: {id: 12}", null).getAccountcontractID());
	}

	@Test
	public void accountsOfTemplatesAndServiceCategories() throws Exception
	{
		util.handleTemplateResponseForMSP(new JSONObject("{request: {account: {id: 3}}}"));
		util.handleTemplateResponseForMSP(new JSONObject("{template: {associated_accounts: [{id: 7}]}}"));
		// A template's associated accounts do not replace the account already taken from the
		// request.
		assertEquals(3L, (long) AccountThreadLocal.getAccountId());
		AccountThreadLocal.setAccountId(0L);
		util.handleTemplateResponseForMSP(new JSONObject("{template: {associated_accounts: [{id: 7}, {id: 8}]}}"));
		// Once the account is reset to 0, the first associated account is taken.
		assertEquals(7L, (long) AccountThreadLocal.getAccountId());
		execute("INSERT INTO AaaUser (USER_ID) VALUES (8)");
		// Arguments (1, 0) and (3, null) give no restriction; (8, 0), once user 8 exists, and (1,
		// 3) do.
		assertFalse(util.restrictAccountOnServiceCategoryInRequestAllowedValues(1L, 0L) || util.restrictAccountOnServiceCategoryInRequestAllowedValues(3L, null));
		assertTrue(util.restrictAccountOnServiceCategoryInRequestAllowedValues(8L, 0L) && util.restrictAccountOnServiceCategoryInRequestAllowedValues(1L, 3L));
	}

	@Test
	public void notificationsGoOutInTheRequestsAccount() throws Exception
	{
		MSPThreadLocal.get().put("1", "1");
		util.notifyOnRequestSynchronousUsingAPI(5L, 1L, "reply", null, null, 1L, null, null, null);
		// The sender is the support address of account 3, the request's account.
		assertEquals("help@acme", value("SELECT SENDER FROM Notification WHERE WORKORDERID = 5 AND USERID = 1 AND NOTIFICATIONTYPE = 'reply'"));
		util.notifyOnRequestSynchronousUsingAPI(99L, 1L, "reply", null, null, 1L, null, null, null);
		// For a request that does not exist, the thread-local entry set before the calls keeps its
		// value.
		assertEquals("1", MSPThreadLocal.get().get("1"));
	}

	@Test
	public void theSendersReasonIsKeptInTheHistory() throws Exception
	{
		APIRequest request = new APIRequest();
		MSPNotificationTransientObject notification = new MSPNotificationTransientObject(null);
		request.transientObject = notification;
		APIContext.setAPIRequest(request);
		DataObject history = new DataObject();
		Row row = new Row("WorkOrderHistory");
		history.addRow(row);
		util.addMSPHistoryForNotification(history, row);
		notification.setFromAddressReason(new JSONObject("{reason: 'domain'}"));
		util.addMSPHistoryForNotification(history, row);
		// Only the second call, made after the reason is set, adds a diff row, and that row holds
		// the reason's JSON.
		assertEquals(1, history.size("WorkOrderHistoryDiff"));
		assertEquals("{\"reason\":\"domain\"}", history.getFirstValue("WorkOrderHistoryDiff", "CURRENTVALUE"));
	}
}

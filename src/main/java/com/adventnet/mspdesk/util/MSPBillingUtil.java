package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;

/**
 * Billing of accounts: their contracts (AccountContract) and service plans.
 */
public class MSPBillingUtil
{
	private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();

	public static MSPBillingUtil getInstance()
	{
		return INSTANCE;
	}

	/** Whether the contract is its account's default contract (AccountContract.ISDEFAULT). */
	public boolean isDefaultContract(Long contractId) throws Exception
	{
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL), "ISDEFAULT"));
	}

	/** The active contracts of every account, contract id to name. */
	public Object getActiveContractNamesHash() throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, QueryConstants.EQUAL);
		return ServiceDeskUtil.toMap(DataAccessUtil.getInstance().get("AccountContract", active), "AccountContract", "CONTRACTID", "CONTRACTNAME");
	}

	/** The active contract of the request's account, or null. */
	public Long getContractId(Long workOrderId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), MSPDeskUtil.getInstance().getWOAccountId(workOrderId), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, QueryConstants.EQUAL));
		return (Long) DBUtilities.getInstance().getResultObject("AccountContract", criteria, "CONTRACTID");
	}

	private static Criteria activeContracts(Long accountId)
	{
		return new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, QueryConstants.EQUAL));
	}

	/** Whether the contract is an active contract of the account. */
	public boolean isValidContract(Long accountId, Long contractId) throws Exception
	{
		return contractId != null && DBUtilities.getInstance().getResultObject("AccountContract", activeContracts(accountId).and(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL)), "CONTRACTID") != null;
	}

	/** Gives the request the default active contract of its account, when there is one. */
	public void addDefaultContractIdToWOBean(MSPWorkOrder woBean) throws Exception
	{
		Long contractId = (Long) DBUtilities.getInstance().getResultObject("AccountContract", activeContracts(woBean.getAccountID()).and(new Criteria(Column.getColumn("AccountContract", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL)), "CONTRACTID");
		if (contractId != null)
		{
			woBean.setAccountcontractID(contractId);
		}
	}

	/** The plan type of the contract's service plan ("Fixed Charge", "Charge Per Incident", "Charge Per Hour"), or null. */
	public String getPlanType(Long contractId) throws Exception
	{
		Object planId = DBUtilities.getInstance().getResultObject("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, QueryConstants.EQUAL), "SERVICEPLANID");
		return planId == null ? null : (String) DBUtilities.getInstance().getResultObject("ServicePlan", new Criteria(Column.getColumn("ServicePlan", "SERVICEPLANID"), planId, QueryConstants.EQUAL), "PLANTYPE");
	}

	/** Whether the request is billed: its cost row was written when it was closed. */
	public boolean isWorkOrderBilled(Long workOrderId) throws Exception
	{
		return DBUtilities.getInstance().getResultObject("WorkOrderToCost", new Criteria(Column.getColumn("WorkOrderToCost", "WORKORDERID"), workOrderId, QueryConstants.EQUAL), "WORKORDERID") != null;
	}

	/** Whether the request's contract may be set: it is not billed and the account has an active contract. */
	public boolean isWorkOrderApplicableForBilling(Long workOrderId, Long accountId) throws Exception
	{
		return !isWorkOrderBilled(workOrderId) && DBUtilities.getInstance().getResultObject("AccountContract", activeContracts(accountId), "CONTRACTID") != null;
	}

	/**
	 * Counts a closed billable request (WorkOrderBilling) as one unit of its contract's current
	 * bill cycle; a Charge Per Hour plan counts hours, not requests, so it is left as it is.
	 */
	public void addConsumedUnitsForRequest(Long workOrderId) throws Exception
	{
		Row billing = DataAccessUtil.getInstance().get("WorkOrderBilling", new Criteria(Column.getColumn("WorkOrderBilling", "WORKORDERID"), workOrderId, QueryConstants.EQUAL)).getFirstRow("WorkOrderBilling");
		if (billing == null || !(Boolean) billing.get("ISBILLABLE") || "Charge Per Hour".equals(getPlanType((Long) billing.get("CONTRACTID"))))
		{
			return;
		}
		DataObject cycles = DataAccessUtil.getInstance().get("BillCycle", new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), billing.get("CONTRACTID"), QueryConstants.EQUAL));
		Row cycle = cycles.getLastRow("BillCycle");
		if (cycle != null)
		{
			cycle.set("CONSUMEDUNITS", (Long) cycle.get("CONSUMEDUNITS") + 1);
			DataAccessUtil.getInstance().update(cycles);
		}
	}
}

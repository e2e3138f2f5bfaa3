package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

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
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, 0), "ISDEFAULT"));
	}

	/** The active contracts of every account, contract id to name. */
	public Object getActiveContractNamesHash() throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, 0);
		return AccountUtil.toMap(DataAccessUtil.getInstance().get("AccountContract", active), "AccountContract", "CONTRACTID", "CONTRACTNAME");
	}

	/** The active contract of the request's account, or null. */
	public Long getContractId(Long workOrderId) throws Exception
	{
		Criteria criteria = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), MSPDeskUtil.getInstance().getWOAccountId(workOrderId), 0)
				.and(new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, 0));
		return (Long) DBUtilities.getInstance().getResultObject("AccountContract", criteria, "CONTRACTID");
	}
}

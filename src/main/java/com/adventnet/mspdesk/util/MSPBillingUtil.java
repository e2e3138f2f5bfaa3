package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Account contracts (AccountContract) and their billing.
 */
public class MSPBillingUtil
{
	private static final MSPBillingUtil INSTANCE = new MSPBillingUtil();

	public static MSPBillingUtil getInstance()
	{
		return INSTANCE;
	}

	/** The active contracts of every account, contract id to name. */
	public Object getActiveContractNamesHash() throws Exception
	{
		Criteria active = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"), Boolean.TRUE, 0);
		return AccountUtil.toMap(DataAccessUtil.getInstance().get("AccountContract", active), "AccountContract", "CONTRACTID", "CONTRACTNAME");
	}
}

package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The MSP request bean: a request also has an account, an "account" lookup field.
 */
public class MSPWorkOrder extends WorkOrder
{
	public Long getAccountID()
	{
		return getLookupID("account");
	}

	public String getAccountName()
	{
		JSONObject account = optJSONObject("account");
		return account == null ? null : account.optString("name", null);
	}

	/** The account becomes just this id; with null it stays, without id or name. */
	public void setAccountID(Long accountId)
	{
		put("account", new JSONObject().put("id", accountId));
	}

	/** The site becomes just this id; with null it stays, without id or name. */
	public void setSiteID(Long siteId)
	{
		put("site", new JSONObject().put("id", siteId));
	}

	/** The request's contract, an "accountcontract" lookup field. */
	public Long getAccountcontractID()
	{
		return getLookupID("accountcontract");
	}

	public void setAccountcontractID(Long contractId)
	{
		put("accountcontract", new JSONObject().put("id", contractId));
	}

	public Boolean getIsBillableRequest()
	{
		return (Boolean) opt("is_billable");
	}

	/** With null the flag is removed. */
	public void setIsBillableRequest(Boolean billable)
	{
		put("is_billable", billable);
	}
}

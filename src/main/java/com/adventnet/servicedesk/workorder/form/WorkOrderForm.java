package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/**
 * The work order form: the request's id and its account.
 */
public class WorkOrderForm extends ActionForm
{
	private String workOrderID;
	private Long accountID;
	private String accountName;

	public String getWorkOrderID()
	{
		return workOrderID;
	}

	public void setAccountID(Long accountID)
	{
		this.accountID = accountID;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}
}

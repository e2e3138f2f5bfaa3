package com.calvodex.servicedesk.project.form;

import com.adventnet.servicedesk.utils.MSPThreadLocal;

/**
 * The project form in MSP mode: the project's account.
 */
public class MSPProjectForm extends ProjectForm
{
	private Long accountId;

	/** The account chosen on the form, else the account of the current call (MSPThreadLocal "1"), else null. */
	public Long getAccountId()
	{
		Long currentAccount = MSPThreadLocal.getAccountId();
		return accountId != null || currentAccount == 0 ? accountId : currentAccount;
	}

	public void setAccountId(Long accountId)
	{
		this.accountId = accountId;
	}
}

package com.adventnet.servicedesk.setup.form;

import org.apache.struts.action.ActionForm;

/**
 * The form of the rule criterion popup: the criterion code asked for.
 */
public class RulePopUpForm extends ActionForm
{
	private String selVal;

	public String getSelVal()
	{
		return selVal;
	}

	public void setSelVal(String selVal)
	{
		this.selVal = selVal;
	}
}

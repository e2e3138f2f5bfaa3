package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;

/**
 * Runs the operation of a v2 API form on its module and puts the result in the form's output.
 * The GET of a request template is the operation served.
 */
public class SDPAPIV2ModuleExecutor
{
	private final SDPAPIForm form;

	public SDPAPIV2ModuleExecutor(SDPAPIForm form)
	{
		this.form = form;
	}

	public void invokeOperation() throws Exception
	{
		if (!"GET".equals(form.getOperationName()) || !"request_templates".equals(form.getEntity()))
		{
			throw new UnsupportedOperationException(form.getOperationName() + " " + form.getEntity());
		}
		form.setOutputJson(MSPRequestTemplateAPIHandler.getInstance().get(form.getEntityID()));
	}
}

package com.calvodex.servicedesk.sdpapi.v2.util;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

/**
 * Entry points of the v2 API.
 */
public class SDPAPIV2Util
{
	private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

	public static SDPAPIV2Util getInstance()
	{
		return INSTANCE;
	}

	/** The executor that runs the form's operation on the module. */
	public SDPAPIV2ModuleExecutor getV2APIModuleExecutor(String module, SDPAPIForm form)
	{
		return new SDPAPIV2ModuleExecutor(form);
	}
}

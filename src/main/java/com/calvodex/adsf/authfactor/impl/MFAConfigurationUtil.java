package com.calvodex.adsf.authfactor.impl;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/**
 * The product-wide two-factor settings kept in GlobalConfig (category TFA).
 */
public class MFAConfigurationUtil
{
	/** Whether two-factor authentication applies to the administrators' configuration. */
	public static boolean isTFAForAdminConfigurationEnabled() throws Exception
	{
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("AdminTFA", "TFA"));
	}
}

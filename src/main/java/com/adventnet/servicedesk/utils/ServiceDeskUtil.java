package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.SignInFilter;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;

/**
 * The product's edition, the current user and GlobalConfig values addressed as (category,
 * parameter).
 */
public class ServiceDeskUtil
{
	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	public static ServiceDeskUtil getInstance()
	{
		return INSTANCE;
	}

	public static boolean isSCPLicense()
	{
		return "SCP".equalsIgnoreCase(SDDataManager.getInstance().getProperty("edition"));
	}

	public static boolean isMSPLicense()
	{
		return "MSP".equalsIgnoreCase(SDDataManager.getInstance().getProperty("edition"));
	}

	/** The signed-in user of this request or thread. */
	public Long getUserId()
	{
		return SignInFilter.getUserId();
	}

	public Object getGlobalConfigParamValue(String category, String parameter) throws Exception
	{
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** True only when the value is the text "true", ignoring case. */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception
	{
		return Boolean.parseBoolean((String) getGlobalConfigParamValue(category, parameter));
	}

	/** Every GlobalConfig row. */
	public DataObject getGlobalConfigCache() throws Exception
	{
		return DataAccessUtil.getInstance().get("GlobalConfig", null);
	}
}

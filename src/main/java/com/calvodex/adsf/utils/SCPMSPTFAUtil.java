package com.calvodex.adsf.utils;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Two-factor settings across editions: the SCP edition has no account-based configurations.
 */
public class SCPMSPTFAUtil
{
	private static final SCPMSPTFAUtil INSTANCE = new SCPMSPTFAUtil();
	private static final Logger LOGGER = Logger.getLogger(SCPMSPTFAUtil.class.getName());

	public static SCPMSPTFAUtil getInstance()
	{
		return INSTANCE;
	}

	/** Under the SCP edition, switches every account-based configuration off. */
	public void handleTFADuringStartup()
	{
		try
		{
			if (ServiceDeskUtil.isSCPLicense())
			{
				UpdateQueryImpl query = new UpdateQueryImpl("AccountBasedTFAConfig");
				query.setUpdateColumn("ISENABLED", Boolean.FALSE);
				DataAccessUtil.getInstance().update(query);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Account-based TFA not handled at startup", e);
		}
	}
}

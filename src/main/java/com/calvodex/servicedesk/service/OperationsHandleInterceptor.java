package com.calvodex.servicedesk.service;

import com.adventnet.db.api.RelationalAPI;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Intercepts the data layer's write operations and logs each one.
 */
public class OperationsHandleInterceptor
{
	private static final Logger LOGGER = Logger.getLogger(OperationsHandleInterceptor.class.getName());

	public void start()
	{
		RelationalAPI.getInstance().addWriteListener(tableName -> LOGGER.log(Level.FINE, "Write operation on {0}", tableName));
	}
}

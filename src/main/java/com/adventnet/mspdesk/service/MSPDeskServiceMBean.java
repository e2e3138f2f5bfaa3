package com.adventnet.mspdesk.service;

import com.adventnet.persistence.DataObject;

/**
 * Lifecycle of the MSP desk service as the application server's service manager calls it.
 */
public interface MSPDeskServiceMBean
{
	void create(DataObject serviceDO) throws Exception;

	void start();

	void stop();

	void destroy() throws Exception;
}

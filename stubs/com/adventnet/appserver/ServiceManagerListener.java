// Plain stand-in for the application server's service manager: when the web application starts it
// creates each service named in the context parameter "services", calls create(DataObject) and
// then start(); when it stops it calls stop() and destroy().
package com.adventnet.appserver;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ServiceManagerListener implements ServletContextListener
{
	private final List<Object> services = new ArrayList<>();

	@Override
	public void contextInitialized(ServletContextEvent event)
	{
		try
		{
			for (String name : event.getServletContext().getInitParameter("services").split("[,\\s]+"))
			{
				Object service = Class.forName(name).getConstructor().newInstance();
				service.getClass().getMethod("create", DataObject.class).invoke(service, new DataObject());
				service.getClass().getMethod("start").invoke(service);
				services.add(service);
			}
		}
		catch (Exception e)
		{
			throw new IllegalStateException("A service did not start", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event)
	{
		for (Object service : services)
		{
			try
			{
				service.getClass().getMethod("stop").invoke(service);
				service.getClass().getMethod("destroy").invoke(service);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}

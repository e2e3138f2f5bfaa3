package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * The server's resources: its user folder, the task engine, and data access.
 */
public class ResourcesUtil
{
	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	public static ResourcesUtil getInstance()
	{
		return INSTANCE;
	}

	/** The user folder, bin under the server's home; made when missing. */
	public static String getUserDir()
	{
		File userDir = new File(SDDataManager.getInstance().getRootDir(), "bin");
		userDir.mkdirs();
		return userDir.getAbsolutePath();
	}

	public Scheduler getTaskEngine()
	{
		return Scheduler.getInstance();
	}

	public DataObject constructDataObject()
	{
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws Exception
	{
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject add(DataObject dataObject) throws Exception
	{
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public void update(DataObject dataObject) throws Exception
	{
		DataAccessUtil.getInstance().update(dataObject);
	}

	public void delete(Criteria criteria) throws Exception
	{
		DataAccessUtil.getInstance().delete(criteria);
	}

	/** A user's locale: English, the language of the messages. */
	public Locale getLocale(Long userId)
	{
		return Locale.ENGLISH;
	}

	public ResourceBundle getResourceBundle(Locale locale)
	{
		return ResourceBundle.getBundle("ApplicationResources", locale);
	}
}

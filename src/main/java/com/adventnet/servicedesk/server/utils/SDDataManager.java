package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server's folders and the product settings of product.properties; a system property of the
 * same name overrides a setting.
 */
public class SDDataManager
{
	private static final SDDataManager INSTANCE = new SDDataManager();

	private final Properties settings = new Properties();

	private SDDataManager()
	{
		try (InputStream in = SDDataManager.class.getResourceAsStream("/product.properties"))
		{
			settings.load(in);
		}
		catch (Exception e)
		{
			throw new IllegalStateException("product.properties cannot be read", e);
		}
	}

	public static SDDataManager getInstance()
	{
		return INSTANCE;
	}

	public String getProperty(String name)
	{
		return System.getProperty(name, settings.getProperty(name));
	}

	public Properties getSettings()
	{
		return settings;
	}

	/**
	 * The server's home folder, with a trailing separator: the system property server.home, else
	 * the working folder.
	 */
	public String getRootDir()
	{
		return new File(System.getProperty("server.home", System.getProperty("user.dir"))).getAbsolutePath() + File.separator;
	}

	/** The log folder, made when missing, with a trailing separator. */
	public String getLogDir()
	{
		File logDir = new File(getRootDir(), "logs");
		logDir.mkdirs();
		return logDir.getAbsolutePath() + File.separator;
	}

	public boolean isDemoBuild()
	{
		return Boolean.parseBoolean(getProperty("demo.build"));
	}
}

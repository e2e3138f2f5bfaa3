/*
 * Lists the .jar files in the lib folder under the product root and passes them to
 * MSPDeskUtil.getJarInfo for one line each.
 */
package com.adventnet.mspdesk.util;

import java.io.File;

/**
 * Support details: the jars of the server's lib folder.
 */
public class SupportToolUtil
{
	private static final SupportToolUtil INSTANCE = new SupportToolUtil();

	public static SupportToolUtil getInstance()
	{
		return INSTANCE;
	}

	public String getJARDetailsAsString()
	{
		File libDir = new File(MSPDeskUtil.rootDir, "lib");
		String[] jars = libDir.list((dir, name) -> name.endsWith(".jar"));
		// File.list returns null when the folder is missing or unreadable, giving an empty string.
		return jars == null ? "" : MSPDeskUtil.getInstance().getJarInfo(libDir.getPath(), jars);
	}
}

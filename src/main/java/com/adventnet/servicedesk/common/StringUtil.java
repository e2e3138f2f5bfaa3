package com.adventnet.servicedesk.common;

/**
 * Text helpers.
 */
public class StringUtil
{
	private static final StringUtil INSTANCE = new StringUtil();

	public static StringUtil getInstance()
	{
		return INSTANCE;
	}

	/** The name with each character a file name cannot hold (\ / : * ? " < > |) made "_". */
	public String replaceSpecialCharactersInFileName(String fileName)
	{
		return fileName.replaceAll("[\\\\/:*?\"<>|]", "_");
	}
}

package com.calvodex.servicedesk.security;

/**
 * Checks of input against attacks.
 */
public class SecurityUtil
{
	private static final SecurityUtil INSTANCE = new SecurityUtil();

	public static SecurityUtil getInstance()
	{
		return INSTANCE;
	}

	/** The value without the characters that chain or substitute shell commands (; & | ` $ < > and line breaks). */
	public String removeOSCommandInjectionChars(String value)
	{
		return value.replaceAll("[;&|`$<>\\r\\n]", "");
	}
}

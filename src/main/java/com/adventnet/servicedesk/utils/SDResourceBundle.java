package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

/**
 * The messages of ApplicationResources in the locale of a request or a user (English here).
 */
public class SDResourceBundle
{
	private final ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request)
	{
		bundle = ResourceBundle.getBundle("ApplicationResources", request.getLocale() == null ? Locale.ENGLISH : request.getLocale());
	}

	public SDResourceBundle(Long userId)
	{
		bundle = ResourceBundle.getBundle("ApplicationResources", Locale.ENGLISH);
	}

	/** The message, or the key itself when there is none. */
	public String getString(String key)
	{
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	public String getString(String key, Object[] args)
	{
		return MessageFormat.format(getString(key), args);
	}
}

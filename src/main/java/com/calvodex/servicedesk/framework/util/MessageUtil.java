package com.calvodex.servicedesk.framework.util;

/**
 * The product's message helper; the task scope keeps its one instance.
 */
public class MessageUtil
{
	private static final MessageUtil INSTANCE = new MessageUtil();

	public static MessageUtil getInstance()
	{
		return INSTANCE;
	}
}

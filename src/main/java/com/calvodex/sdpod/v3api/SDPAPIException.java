package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.SDResourceBundle;

/**
 * A v3 API error: a status code and the message of a message key with its argument.
 */
public class SDPAPIException extends Exception
{
	private final int code;

	public SDPAPIException(String messageKey, int code, String argument)
	{
		super(new SDResourceBundle((Long) null).getString(messageKey, new Object[] {argument}));
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public SDPAPIException(int code)
	{
		super("API error " + code);
		this.code = code;
	}
}

package com.calvodex.servicedesk.utils;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * CSRF detection: the secret that request tokens are made from, created by initialise().
 */
public class CSRFDetectionUtil
{
	private static final CSRFDetectionUtil INSTANCE = new CSRFDetectionUtil();

	private String secret;

	public static CSRFDetectionUtil getInstance()
	{
		return INSTANCE;
	}

	public void initialise()
	{
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		secret = Base64.getEncoder().encodeToString(bytes);
	}

	public boolean isInitialised()
	{
		return secret != null;
	}
}

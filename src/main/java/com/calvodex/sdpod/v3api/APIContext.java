package com.calvodex.sdpod.v3api;

import com.adventnet.authentication.SignInFilter;

/**
 * The v3 API call that the current thread runs, and the user who makes it.
 */
public class APIContext
{
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();

	public static APIRequest getAPIRequest()
	{
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest request)
	{
		REQUEST.set(request);
	}

	public static Long getLoggedInUserId()
	{
		return SignInFilter.getUserId();
	}
}

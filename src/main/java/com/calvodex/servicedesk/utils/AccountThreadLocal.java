package com.calvodex.servicedesk.utils;

/**
 * The account the current thread works for, or null.
 */
public class AccountThreadLocal
{
	private static final ThreadLocal<Long> ACCOUNT = new ThreadLocal<>();

	public static Long getAccountId()
	{
		return ACCOUNT.get();
	}

	public static void setAccountId(Long accountId)
	{
		ACCOUNT.set(accountId);
	}
}

package com.adventnet.servicedesk.db.generator;

/**
 * Whether the generated SQL is intercepted to add the inactive-account criteria.
 */
public class MSPSQLGenerator
{
	private static boolean interceptSQLForAccountInactiveCriteria;

	public static void setInterceptSQLForAccountInactiveCriteria(boolean intercept)
	{
		interceptSQLForAccountInactiveCriteria = intercept;
	}

	public static boolean isInterceptSQLForAccountInactiveCriteria()
	{
		return interceptSQLForAccountInactiveCriteria;
	}
}

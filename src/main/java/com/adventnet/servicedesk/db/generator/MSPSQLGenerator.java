package com.adventnet.servicedesk.db.generator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Table;

/**
 * Whether the generated SQL is intercepted to add the inactive-account criteria, and that
 * criteria, which the data layer asks for each table of a select.
 */
public class MSPSQLGenerator
{
	private static boolean interceptSQLForAccountInactiveCriteria;

	static
	{
		RelationalAPI.getInstance().setSelectCriteria(MSPSQLGenerator::getAccountInactiveCriteria);
	}

	public static void setInterceptSQLForAccountInactiveCriteria(boolean intercept)
	{
		interceptSQLForAccountInactiveCriteria = intercept;
	}

	public static boolean isInterceptSQLForAccountInactiveCriteria()
	{
		return interceptSQLForAccountInactiveCriteria;
	}

	/**
	 * While interception is on, for AccountDefinition: its active accounts, and no account where
	 * it is outer-joined; else null.
	 */
	public static Criteria getAccountInactiveCriteria(Table table)
	{
		if (!interceptSQLForAccountInactiveCriteria || !"AccountDefinition".equalsIgnoreCase(table.getTableName()))
		{
			return null;
		}
		Column isActive = Column.getColumn(table.getTableAlias(), "ISACTIVE");
		return new Criteria(isActive, Boolean.TRUE, QueryConstants.EQUAL).or(new Criteria(isActive, null, QueryConstants.EQUAL));
	}
}

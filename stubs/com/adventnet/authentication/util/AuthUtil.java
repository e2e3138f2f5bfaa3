// Plain stand-in for the sign-in service's account store: changes the stored password of a login.
package com.adventnet.authentication.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;

public class AuthUtil
{
	public static void changePasswordForUser(String loginName, String serviceName, Object oldPassword, String newPassword, String domainName) throws Exception
	{
		UpdateQueryImpl query = new UpdateQueryImpl("AaaLogin");
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, QueryConstants.EQUAL));
		query.setUpdateColumn("PASSWORD", newPassword);
		RelationalAPI.getInstance().update(query);
	}
}

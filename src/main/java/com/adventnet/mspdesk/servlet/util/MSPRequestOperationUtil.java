package com.adventnet.mspdesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * MSP request operations: finding the user a request names.
 */
public class MSPRequestOperationUtil
{
	private static final MSPRequestOperationUtil INSTANCE = new MSPRequestOperationUtil();
	private static final Logger LOGGER = Logger.getLogger(MSPRequestOperationUtil.class.getName());

	public static MSPRequestOperationUtil getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Puts the USER_ID of the user with the map's "email", else of the user with its "name"
	 * (AaaUser.FIRST_NAME), into the map; any case. With an "accountId" only that account's
	 * requesters count, and with "isTech" false no technician does. The map is left as it is when
	 * no user matches.
	 */
	public void getUserIDForName(HashMap userMap)
	{
		String[][] searches = {{"email", "AaaContactInfo", "EMAILID"}, {"name", "AaaUser", "FIRST_NAME"}};
		try
		{
			for (String[] search : searches)
			{
				if (userMap.get(search[0]) == null)
				{
					continue;
				}
				SelectQueryImpl query = new SelectQueryImpl(Table.getTable("AaaUser"));
				query.addSelectColumn(Column.getColumn("AaaUser", "*"));
				query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
				query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
				Criteria criteria = new Criteria(Column.getColumn(search[1], search[2]), userMap.get(search[0]), QueryConstants.EQUAL, false);
				if (userMap.get("accountId") != null)
				{
					criteria = criteria.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), userMap.get("accountId"), QueryConstants.EQUAL));
				}
				if (Boolean.FALSE.equals(userMap.get("isTech")))
				{
					query.addJoin(new Join("AaaUser", "PortalUsers", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
					query.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[] {"ID"}, new String[] {"ID"}, Join.LEFT_JOIN));
					criteria = criteria.and(new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, QueryConstants.EQUAL));
				}
				query.setCriteria(criteria);
				Row user = DataAccessUtil.getInstance().get(query).getFirstRow("AaaUser");
				if (user != null)
				{
					userMap.put("USER_ID", user.get("USER_ID"));
					return;
				}
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while trying to find the user", e);
		}
	}
}

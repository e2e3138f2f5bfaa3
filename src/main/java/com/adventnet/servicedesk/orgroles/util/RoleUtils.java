/*
 * Looks up the users who hold an organization role for the entity a requester belongs to. Only the
 * "Account" entity is resolved, through the requester's account. The role holders' user ids become
 * a sub-select that narrows the service approver query, and each result row is copied into a map
 * of three columns.
 */
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.servicedesk.utils.SDQueryExecutor;
import com.calvodex.servicedesk.utils.ServiceTemplateUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Organization roles and the users who hold them for an entity (OrgRoleUsers).
 */
public class RoleUtils
{
	private static final RoleUtils INSTANCE = new RoleUtils();

	public static RoleUtils getInstance()
	{
		return INSTANCE;
	}

	/**
	 * The users (FIRST_NAME, EMAILID, DEPTNAME) who hold the role for the requester's entity; the
	 * entity of an "Account" role is the requester's account. Null for any other entity.
	 */
	public List<Map<String, Object>> getAssociatedUsers(Long roleId, String roleName, String associatedEntity, Long requesterId) throws Exception
	{
		// Any other entity, or a requester with no account, leaves entityId null, so the caller
		// gets null rather than an empty list.
		Long entityId = "Account".equalsIgnoreCase(associatedEntity) ? AccountUtil.getInstance().getRequesterAccount(requesterId) : null;
		if (entityId == null)
		{
			return null;
		}
		SelectQueryImpl holders = new SelectQueryImpl(Table.getTable("OrgRoleUsers"));
		holders.addSelectColumn(Column.getColumn("OrgRoleUsers", "USERID"));
		holders.setCriteria(new Criteria(Column.getColumn("OrgRoleUsers", "ORGROLEID"), roleId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("OrgRoleUsers", "ENTITYID"), entityId, QueryConstants.EQUAL)));
		SelectQuery users = ServiceTemplateUtil.getInstance().getServiceApproverSQL();
		// The holder ids are matched with IN against the sub-select, which is joined with AND to
		// the criteria the approver query already carries; a role with no holders for the account
		// gives an empty list.
		users.setCriteria(users.getCriteria().and(new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", holders), QueryConstants.IN)));
		return SDQueryExecutor.execQuery(users, dataSet -> {
			List<Map<String, Object>> list = new ArrayList<>();
			while (dataSet.next())
			{
				// One map per result row, in result order, keyed by the column names below.
				Map<String, Object> user = new HashMap<>();
				for (String column : new String[] {"FIRST_NAME", "EMAILID", "DEPTNAME"})
				{
					user.put(column, dataSet.getValue(column));
				}
				list.add(user);
			}
			return list;
		});
	}
}

/*
 * Builds the queries and lookups that a request template's pages read: the template's ordered
 * fields, the active users who can be picked as approvers, the approvers already set for one stage
 * of the template's default workflow, and the organization roles with their names. Apart from its
 * lazily made single instance the class keeps no state, and each method runs or builds its own
 * query, so the methods can be called in any order.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Request templates: their fields, their approvers and the organization roles that can approve.
 */
public class ServiceTemplateUtil
{
	/**
	 * Made on the first getInstance call; the synchronized getter keeps two threads from each
	 * building an instance.
	 */
	private static ServiceTemplateUtil instance = null;

	public static synchronized ServiceTemplateUtil getInstance()
	{
		if (instance == null)
		{
			instance = new ServiceTemplateUtil();
		}
		return instance;
	}

	/** The template's fields (RequestTemplate_Fields) in their order. */
	public ArrayList<FieldDetail> getWorkOrderFieldDetails(HttpServletRequest request, Object requestTemplate, String userType, String woID, String mode, DataObject woPersonality, boolean isArchiveMode) throws Exception
	{
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("RequestTemplate_Fields"));
		sql.addSelectColumn(Column.getColumn("RequestTemplate_Fields", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_Fields", "TEMPLATEID"), requestTemplate, QueryConstants.EQUAL));
		// Rows are read for the given TEMPLATEID only, and the ascending ID sort is what gives the
		// fields their stored order.
		sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_Fields", "ID"), true));
		ArrayList<FieldDetail> fields = new ArrayList<>();
		Iterator rows = DataAccessUtil.getInstance().get(sql).getRows("RequestTemplate_Fields");
		while (rows.hasNext())
		{
			// Each row becomes one FieldDetail named by FIELDNAME and carrying its ISMANDATORY
			// flag; a template with no rows gives an empty list, not null.
			Row row = (Row) rows.next();
			FieldDetail field = new FieldDetail((String) row.get("FIELDNAME"));
			field.setMandatory((Boolean) row.get("ISMANDATORY"));
			fields.add(field);
		}
		return fields;
	}

	/**
	 * Active users with their e-mail and department: the users who can approve. Selects USER_ID,
	 * FIRST_NAME, EMAILID and DEPTNAME.
	 */
	public SelectQuery getServiceApproverSQL() throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		// The inner join on SDUser keeps only users that have an SDUser row, which the STATUS
		// filter below relies on; the left joins that follow keep users without contact info or
		// department, whose EMAILID or DEPTNAME then come back null.
		sq.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] {"CONTACTINFO_ID"}, new String[] {"CONTACTINFO_ID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("AaaUser", "UserDepartment", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.LEFT_JOIN));
		sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		// CONTACTINFO_ID is selected as well, beside the four columns named above.
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.setCriteria(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		return sq;
	}

	/** The approvers of a stage of the template's default workflow; users by id, roles as "id_orgRoleId". */
	public List<String> getApproversForService(Long serviceID, int stageId) throws Exception
	{
		// The catalog util returns a map looked up by stage; the cast makes the key a Long, so
		// stage 2 is looked up as 2L, because an Integer key never equals a Long one.
		List<String> approvers = (List<String>) MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(serviceID.toString(), "null").get((long) stageId);
		// A stage with no entry gives a new empty list, so callers need not check for null.
		return approvers == null ? new ArrayList<>() : approvers;
	}

	public DataObject getOrgRoles() throws Exception
	{
		// Passes no criteria, so the table is read without a filter.
		return DataAccessUtil.getInstance().get("OrgRoles", null);
	}

	/** Organization role id to name. */
	public HashMap getOrgRoleMap() throws Exception
	{
		// Reads the roles again on each call, then maps ORGROLEID to ORGROLENAME.
		return ServiceDeskUtil.toMap(getOrgRoles(), "OrgRoles", "ORGROLEID", "ORGROLENAME");
	}
}

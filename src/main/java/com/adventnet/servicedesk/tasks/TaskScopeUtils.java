package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The tasks (TaskDetails) a user may see: the user's scope, the task list of an entity, and the
 * entities of a module that have such tasks, for module reports.
 */
public class TaskScopeUtils
{
	/** The tasks the current user owns or created. */
	public Criteria getScopeCriteriaForUser() throws Exception
	{
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		return new Criteria(Column.getColumn("TaskDetails", "OWNERID"), userId, QueryConstants.EQUAL)
				.or(new Criteria(Column.getColumn("TaskDetails", "CREATEDBY"), userId, QueryConstants.EQUAL));
	}

	/**
	 * The tasks of one entity (its MODULE and ENTITYID) within the user's scope; with no
	 * entityID, every task within the scope. The list's scopeID adds nothing here.
	 */
	public Criteria getTaskListCriteria(String entity, Long entityID, String scopeID) throws Exception
	{
		Criteria scope = getScopeCriteriaForUser();
		if (entityID == null)
		{
			return scope;
		}
		return new Criteria(Column.getColumn("TaskDetails", "MODULE"), entity, QueryConstants.EQUAL)
				.and(Column.getColumn("TaskDetails", "ENTITYID"), entityID, QueryConstants.EQUAL).and(scope);
	}

	/**
	 * The sub-select of the ids of the module's entities that have tasks in the user's scope, for
	 * a report on baseTable. entityTableDetails[1] is the entities' key column and
	 * entityTableDetails[4] the table keyed by it that holds them with their account.
	 */
	public DerivedColumn getDerivedColumnForModuleReports(String[] entityTableDetails, String baseTable, String module) throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("TaskDetails"));
		query.addSelectColumn(Column.getColumn("TaskDetails", "ENTITYID"));
		query.addJoin(new Join("TaskDetails", entityTableDetails[4], new String[] {"ENTITYID"}, new String[] {entityTableDetails[1]}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("TaskDetails", "MODULE"), module, QueryConstants.EQUAL).and(getScopeCriteriaForUser()));
		return new DerivedColumn(entityTableDetails[1], query);
	}
}

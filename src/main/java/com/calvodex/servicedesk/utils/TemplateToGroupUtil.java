/*
 * Keeps the link rows between a request template and its technician groups in TemplateToGroup.
 * handleTechnicianGroups compares the group ids chosen on the form with the ones already stored,
 * works out the difference both ways, and passes it through handleAddAndDeleteTechniciansGroups to
 * the delete and insert methods. On the read side, a query fetches the QueueDefinition rows of a
 * template's groups, and a fetched DataObject is turned into a sorted id-to-name map.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * The technician (support) groups of a request template, kept in TemplateToGroup.
 */
public class TemplateToGroupUtil
{
	/** The support groups (QueueDefinition) selected for the template. */
	public SelectQueryImpl getSelectGroupQuery(Long templateId) throws Exception
	{
		// The inner query lists the template's GROUPID values and is used as a subquery in the IN
		// criteria below, so only groups linked to this template are returned.
		SelectQueryImpl groups = new SelectQueryImpl(Table.getTable("TemplateToGroup"));
		groups.addSelectColumn(Column.getColumn("TemplateToGroup", "GROUPID"));
		groups.setCriteria(new Criteria(Column.getColumn("TemplateToGroup", "TEMPLATEID"), templateId, QueryConstants.EQUAL));
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		sql.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "QUEUEID"), new DerivedColumn("GROUPID", groups), QueryConstants.IN));
		return sql;
	}

	/** Group id to name, by id. */
	public TreeMap getGFromDO(DataObject groupsDO) throws Exception
	{
		return new TreeMap(ServiceDeskUtil.toMap(groupsDO, "QueueDefinition", "QUEUEID", "QUEUENAME"));
	}

	public void addTechnicianGroups(Set groupIds, Long templateId) throws Exception
	{
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		// All rows go into one DataObject and are written by a single add call; an id that does
		// not parse as a long throws NumberFormatException before anything is written.
		for (Object groupId : groupIds)
		{
			Row row = new Row("TemplateToGroup");
			row.set("TEMPLATEID", templateId);
			row.set("GROUPID", Long.valueOf(groupId.toString()));
			dataObject.addRow(row);
		}
		DataAccessUtil.getInstance().add(dataObject);
	}

	public void removeTechnicianGroups(Set groupIds, Long templateId) throws Exception
	{
		// A row is deleted only if it matches both the template and one of the given group ids, so
		// links from other templates to the same groups stay.
		DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("TemplateToGroup", "TEMPLATEID"), templateId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TemplateToGroup", "GROUPID"), groupIds.toArray(), QueryConstants.IN)));
	}

	/** Saves the template's groups: the chosen ones not yet kept are added, kept ones not chosen removed. */
	public void handleTechnicianGroups(DataObject rtDO, String[] technicianGroups, Set oldTechnicianGroups, String mode) throws Exception
	{
		// A null selection counts as no groups chosen, so every stored group ends up in toDelete.
		Set chosen = new HashSet(Arrays.asList(technicianGroups == null ? new String[0] : technicianGroups));
		Set toAdd = new HashSet(chosen);
		// Example: chosen {"1","2"} and stored {"2","3"} give toAdd {"1"} and toDelete {"3"};
		// group 2 is left untouched. This matching holds only when the stored set uses the same
		// string ids.
		toAdd.removeAll(oldTechnicianGroups);
		Set toDelete = new HashSet(oldTechnicianGroups);
		toDelete.removeAll(chosen);
		handleAddAndDeleteTechniciansGroups(getRequestTemplateId(rtDO), toAdd, toDelete);
	}

	public void handleAddAndDeleteTechniciansGroups(Long templateId, Set toAdd, Set toDelete) throws Exception
	{
		removeTechnicianGroups(toDelete, templateId);
		addTechnicianGroups(toAdd, templateId);
	}

	public Long getRequestTemplateId(DataObject rtDO) throws Exception
	{
		// Takes the TEMPLATEID of the first RequestTemplate_List row in the object.
		return (Long) rtDO.getFirstValue("RequestTemplate_List", "TEMPLATEID");
	}
}

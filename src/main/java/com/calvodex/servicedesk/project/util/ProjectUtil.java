package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

/**
 * Projects (ProjectDetails, with ProjectAccMapping and ProjectMembers): the project list query,
 * and adding and updating a project from its form.
 */
public class ProjectUtil
{
	/**
	 * The project ids and titles, of the status when one is given. The time window and the
	 * project to time map belong to the base product's schedule view and are not read here.
	 */
	protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception
	{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		sql.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		sql.addSelectColumn(Column.getColumn("ProjectDetails", "TITLE"));
		if (projectStatus != null)
		{
			sql.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "STATUSID"), projectStatus, QueryConstants.EQUAL));
		}
		return sql;
	}

	/** Writes the form's values into the project's rows (dob from getProjectSelectQuery). */
	public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper request) throws Exception
	{
		setFormValues(dob, presentForm);
		DataAccessUtil.getInstance().update(ignoreNullEntries(dob, presentForm));
	}

	/** Adds a project with the form's values; the form gets the new project id. */
	public ProjectForm addProjectToDB(ProjectForm projectForm, SDRequestWrapper request) throws Exception
	{
		DataObject dob = DataAccessUtil.getInstance().constructDataObject();
		Row projectRow = new Row("ProjectDetails");
		dob.addRow(projectRow);
		setFormValues(dob, projectForm);
		DataAccessUtil.getInstance().add(ignoreNullEntries(dob, projectForm));
		projectForm.setProjectId((Long) projectRow.get("PROJECTID"));
		return projectForm;
	}

	/** Sets each column of getProjectDBTOJForm from its form field, adding the project's row of a table that has none. */
	private void setFormValues(DataObject dob, ProjectForm form) throws Exception
	{
		Object projectId = dob.getFirstValue("ProjectDetails", "PROJECTID");
		for (Map.Entry<String, String> entry : ((Map<String, String>) getProjectDBTOJForm()).entrySet())
		{
			String[] tableColumn = entry.getKey().split(":");
			Row row = dob.getFirstRow(tableColumn[0]);
			if (row == null)
			{
				row = new Row(tableColumn[0]);
				row.set("PROJECTID", projectId);
				dob.addRow(row);
			}
			row.set(tableColumn[1], form.getClass().getMethod("get" + entry.getValue()).invoke(form));
		}
	}

	/** Leaves the form's null entries out of the write: an update keeps the stored value, an add leaves the column to its default. */
	public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception
	{
		for (Map.Entry<String, String> entry : ((Map<String, String>) getProjectDBTOJForm()).entrySet())
		{
			String[] tableColumn = entry.getKey().split(":");
			Row row = dob.getFirstRow(tableColumn[0]);
			if (row != null && projectForm.getClass().getMethod("get" + entry.getValue()).invoke(projectForm) == null)
			{
				row.getChangedColumns().remove(tableColumn[1]);
			}
		}
		return dob;
	}

	/** "Table:COLUMN" of a project to the form field that holds it. */
	public Hashtable getProjectDBTOJForm() throws Exception
	{
		Hashtable dbToJForm = new Hashtable();
		dbToJForm.put("ProjectDetails:TITLE", "Title");
		dbToJForm.put("ProjectDetails:STATUSID", "StatusId");
		return dbToJForm;
	}

	/** Every column of ProjectDetails. */
	public SelectQueryImpl getProjectSelectQuery() throws Exception
	{
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		query.addSelectColumn(Column.getColumn("ProjectDetails", "*"));
		return query;
	}
}

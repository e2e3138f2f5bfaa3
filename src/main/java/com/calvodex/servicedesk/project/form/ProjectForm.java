/*
 * Holds a project's id, title and status id as a Struts form bean; ProjectUtil reads title and
 * status by reflection through getTitle and getStatusId.
 */
package com.calvodex.servicedesk.project.form;

import org.apache.struts.action.ActionForm;

/**
 * The fields of a project form.
 */
public class ProjectForm extends ActionForm
{
	/**
	 * Null on a new form until ProjectUtil.addProjectToDB sets the added row's id.
	 */
	private Long projectId;
	private String title;
	private Long statusId;

	public Long getProjectId()
	{
		return projectId;
	}

	public void setProjectId(Long projectId)
	{
		this.projectId = projectId;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Long getStatusId()
	{
		return statusId;
	}

	public void setStatusId(Long statusId)
	{
		this.statusId = statusId;
	}
}

package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import org.json.JSONObject;

/**
 * One call of the v2 API: its operation, entity and entity id, the module executor that runs it,
 * and its output.
 */
public class SDPAPIForm
{
	private String operationName;
	private String entity;
	private Long entityID;
	private SDPAPIV2ModuleExecutor moduleExecutor;
	private JSONObject outputJson = new JSONObject();

	public String getOperationName()
	{
		return operationName;
	}

	public void setOperationName(String operationName)
	{
		this.operationName = operationName;
	}

	public String getEntity()
	{
		return entity;
	}

	public void setEntity(String entity)
	{
		this.entity = entity;
	}

	public Long getEntityID()
	{
		return entityID;
	}

	public void setEntityID(Long entityID)
	{
		this.entityID = entityID;
	}

	public void setModuleExecutor(SDPAPIV2ModuleExecutor moduleExecutor)
	{
		this.moduleExecutor = moduleExecutor;
	}

	public JSONObject getOutputJson()
	{
		return outputJson;
	}

	public void setOutputJson(JSONObject outputJson)
	{
		this.outputJson = outputJson;
	}
}

package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.rule.BaseType;
import com.calvodex.sdpod.v3api.rule.Variable;

import org.json.JSONObject;

/**
 * The values a workflow reads of a changed request.
 */
public class RequestDOHolder
{
	private final JSONObject newObject;

	/** The entity and the request before its change are not needed for the values read here. */
	public RequestDOHolder(Entity entity, JSONObject oldObject, JSONObject newObject)
	{
		this.newObject = newObject;
	}

	/** The variable's field of the changed request, or null. */
	public BaseType getValue(Variable variable)
	{
		return BaseType.getBaseType(newObject.opt(variable.getName()));
	}

	public JSONObject getNewEntityObject()
	{
		return newObject;
	}
}

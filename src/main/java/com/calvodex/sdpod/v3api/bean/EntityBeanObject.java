package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The JSON bean of one record of a v3 API entity.
 */
public class EntityBeanObject extends JSONObject
{
	/** A new, empty bean of the entity. */
	public static JSONObject getNewBeanObject(Entity entity)
	{
		return new EntityBeanObject();
	}
}

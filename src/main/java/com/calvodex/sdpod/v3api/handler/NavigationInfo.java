package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/**
 * Where an API call sits: the parent entity and id of the entity it works on.
 */
public class NavigationInfo
{
	private final Entity parentEntity;
	private final Long parentId;

	public NavigationInfo(Entity parentEntity, Long parentId)
	{
		this.parentEntity = parentEntity;
		this.parentId = parentId;
	}

	public Entity getParentEntity()
	{
		return parentEntity;
	}

	public Long getParentId()
	{
		return parentId;
	}
}

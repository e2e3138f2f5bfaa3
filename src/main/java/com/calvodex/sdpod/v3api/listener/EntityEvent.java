package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

/**
 * An entity written by a v3 API call, given to its listeners: the new bean, the bean as it was
 * (read-only, on an update) and the call.
 */
public class EntityEvent
{
	private final EventType type;
	public APIRequest request;
	public EntityBeanObject new_beanobj;
	public EntityBeanObject old_ro_beanobj;

	public EntityEvent(EventType type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean)
	{
		this.type = type;
		this.request = request;
		this.new_beanobj = newBean;
		this.old_ro_beanobj = oldBean;
	}

	public EventType getType()
	{
		return type;
	}
}

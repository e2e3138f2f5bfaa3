package com.calvodex.sdpod.v3api.workflow.event;

/**
 * An operation the product runs on an entity by itself, recorded with a message.
 */
public interface EntityInternalEvent
{
	String getI18NKeyForOperationDescription();

	String getParamsForOperationDescription();

	String getEntityInternalEventAsString();
}

package com.calvodex.sdpod.v3api;

/**
 * One call of the v3 API; its result is set once the operation has run.
 */
public class APIRequest
{
	public APIResult result;

	public EntityOperation operation;

	/** What the operation keeps for its listeners, e.g. the notification transient object. */
	public Object transientObject;
}

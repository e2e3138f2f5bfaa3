package com.calvodex.sdpod.v3api;

/**
 * One call of the v3 API; its result is set once the operation has run.
 */
public class APIRequest
{
	public APIResult result;
}

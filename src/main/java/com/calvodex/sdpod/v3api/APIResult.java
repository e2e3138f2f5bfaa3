package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The response of a v3 API operation.
 */
public class APIResult
{
	private final EntityOperation operation;
	private final JSONObject resultJSON;

	public APIResult(EntityOperation operation, JSONObject resultJSON)
	{
		this.operation = operation;
		this.resultJSON = resultJSON;
	}

	/** The response of the operation, or null when the result is of another operation. */
	public JSONObject getResultJSON(EntityOperation operation)
	{
		return operation == this.operation ? resultJSON : null;
	}
}

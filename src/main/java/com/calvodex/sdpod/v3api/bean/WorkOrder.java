package com.calvodex.sdpod.v3api.bean;

import org.json.JSONObject;

/**
 * The v3 API bean of a request. A lookup field (requester, site, ...) is an object with an "id"
 * and a "name".
 */
public class WorkOrder extends EntityBeanObject
{
	public Long getRequesterID()
	{
		return getLookupID("requester");
	}

	public Long getSiteID()
	{
		return getLookupID("site");
	}

	/** The id of the lookup field, or null when the field or its id is missing or not a number. */
	protected Long getLookupID(String field)
	{
		JSONObject lookup = optJSONObject(field);
		try
		{
			return lookup == null ? null : Long.valueOf(String.valueOf(lookup.opt("id")));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public Long getId()
	{
		return has("id") ? getLong("id") : null;
	}

	public Long getWorkOrderID()
	{
		return getId();
	}

	public Long getStatusID()
	{
		return getLookupID("status");
	}
}

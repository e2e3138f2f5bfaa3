package com.calvodex.sdpod.v3api;

import org.json.JSONObject;

/**
 * The list_info of an API list request: search criteria, sorting and paging.
 */
public class ListInfo
{
	private final JSONObject listInfo;

	public ListInfo(JSONObject listInfo)
	{
		this.listInfo = listInfo;
	}

	public JSONObject getListInfo()
	{
		return listInfo;
	}
}

package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Finds the entities an API path names.
 */
public class EntityLocator
{
	/** What a path names. */
	public static class URIParseResult
	{
		public NavigationInfo navigationInfo;
	}

	/**
	 * The path's first entity and id ("/api/v3/requests/5/..." gives request 5) as its navigation's
	 * parent; the entity is null when unknown.
	 */
	public static URIParseResult getURIParseResult(String path)
	{
		String[] parts = path.replaceFirst("^/api/v3", "").replaceFirst("\\?.*", "").split("/");
		URIParseResult result = new URIParseResult();
		result.navigationInfo = new NavigationInfo(Entity.getByName(parts[1].replaceFirst("s$", "")), Long.valueOf(parts[2]));
		return result;
	}
}

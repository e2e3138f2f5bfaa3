package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;
import com.calvodex.sdpod.v3api.entity.EntityLocator;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * Helpers of the v3 API framework.
 */
public class APIFrameworkUtil
{
	/** Both criteria joined with AND; either may be null. */
	public static Criteria mergeCriteria(Criteria criteria, Criteria other)
	{
		return criteria == null ? other : criteria.and(other);
	}

	/** The parent entity and id of an API path, e.g. request 5 of /requests/5/notifications. */
	public static NavigationInfo getNavigationInfo(String path)
	{
		return EntityLocator.getURIParseResult(path).navigationInfo;
	}
}

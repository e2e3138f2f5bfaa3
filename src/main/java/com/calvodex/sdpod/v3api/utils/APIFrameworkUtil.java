package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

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
}

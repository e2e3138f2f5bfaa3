package com.adventnet.servicedesk.asset.util;

/**
 * The help desk's asset helpers.
 */
public class AssetUtil
{
	private static final AssetUtil INSTANCE = new AssetUtil();

	public static AssetUtil getInstance()
	{
		return INSTANCE;
	}
}

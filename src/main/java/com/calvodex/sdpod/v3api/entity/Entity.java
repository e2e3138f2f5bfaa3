package com.calvodex.sdpod.v3api.entity;

/**
 * An entity of the v3 API (request, account, site, ...), known by its name.
 */
public class Entity
{
	private final String name;

	private Entity(String name)
	{
		this.name = name;
	}

	public static Entity getByName(String name)
	{
		return new Entity(name);
	}
}

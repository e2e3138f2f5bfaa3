package com.calvodex.sdpod.v3api;

/**
 * The operations of the v3 API on an entity.
 */
public enum EntityOperation
{
	GET, ADD, UPDATE
}

package com.calvodex.sdpod.v3api.listener;

/**
 * The kinds of entity events.
 */
public enum EventType
{
	ADD, UPDATE
}

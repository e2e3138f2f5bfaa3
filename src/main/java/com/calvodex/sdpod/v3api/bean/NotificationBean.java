package com.calvodex.sdpod.v3api.bean;

/**
 * The v3 API bean of a notification of a request; its type is e.g. "conversation".
 */
public class NotificationBean extends EntityBeanObject
{
	public String getNotificationType()
	{
		return optString("type", null);
	}
}

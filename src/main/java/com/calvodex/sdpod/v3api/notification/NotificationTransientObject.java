package com.calvodex.sdpod.v3api.notification;

/**
 * What a notification call keeps while it runs: the request the notification belongs to, and
 * whether its sending is skipped.
 */
public class NotificationTransientObject
{
	private final Object parentBean;
	private Boolean skipSendNotification = Boolean.FALSE;

	public NotificationTransientObject(Object parentBean)
	{
		this.parentBean = parentBean;
	}

	public Object getParentBean()
	{
		return parentBean;
	}

	public Boolean getSkipSendNotification()
	{
		return skipSendNotification;
	}

	public void setSkipSendNotification(Boolean skipSendNotification)
	{
		this.skipSendNotification = skipSendNotification;
	}
}

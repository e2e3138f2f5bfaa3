package com.calvodex.sdpod.v3api.notification;

import com.calvodex.sdpod.v3api.APIRequest;

/**
 * Notifications in the v3 API.
 */
public class NotificationV3APIUtil
{
	/** The transient object the notification call keeps. */
	public static NotificationTransientObject getNotificationTransientObject(APIRequest request)
	{
		return (NotificationTransientObject) request.transientObject;
	}
}

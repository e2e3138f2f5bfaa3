package com.calvodex.sdpod.v3api.notification.request;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;

/**
 * Notifications of requests in the MSP v3 API.
 */
public class MSPRequestNotificationAPIUtil
{
	/** The MSP transient object the notification call keeps. */
	public static MSPNotificationTransientObject getMSPNotificationTransientObject(APIRequest request)
	{
		return (MSPNotificationTransientObject) request.transientObject;
	}
}

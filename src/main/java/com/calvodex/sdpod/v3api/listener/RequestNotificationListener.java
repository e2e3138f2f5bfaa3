package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

/**
 * Listens to the notifications of requests before they are written.
 */
public class RequestNotificationListener
{
	/** A conversation is recorded on the request without being sent: its sending is skipped. */
	public void beforeDBEvent(EntityEvent event) throws Exception
	{
		if (EventType.ADD.equals(event.getType()) && "conversation".equalsIgnoreCase(((NotificationBean) event.new_beanobj).getNotificationType()))
		{
			NotificationV3APIUtil.getNotificationTransientObject(event.request).setSkipSendNotification(Boolean.TRUE);
		}
	}
}

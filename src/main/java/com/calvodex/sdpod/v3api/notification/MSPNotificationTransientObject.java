package com.calvodex.sdpod.v3api.notification;

import org.json.JSONObject;

/**
 * The MSP notification transient object: it also keeps why the notification's sender address was
 * chosen.
 */
public class MSPNotificationTransientObject extends NotificationTransientObject
{
	private JSONObject fromAddressReason;

	public MSPNotificationTransientObject(Object parentBean)
	{
		super(parentBean);
	}

	public JSONObject getFromAddressReason()
	{
		return fromAddressReason;
	}

	public void setFromAddressReason(JSONObject fromAddressReason)
	{
		this.fromAddressReason = fromAddressReason;
	}
}

/*
 * Checks when MSPRequestNotificationListener marks a conversation notification as not to be sent.
 * skipped places an API request in APIContext that carries a NotificationTransientObject wrapping
 * the request, or nothing. It then fires an ADD beforeDBEvent with a conversation bean, clears the
 * context and reads the skip flag. Sending happens only when the request's account enables
 * EmailCCUsers_ReqReply and the signed-in user is not user 1.
 */
package com.calvodex.sdpod.v3api.listener;

import static com.adventnet.servicedesk.TestSupport.*;
import static org.junit.Assert.*;

import com.adventnet.authentication.SignInFilter;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;

import org.junit.Test;

public class MSPRequestNotificationListenerTest
{
	/** Whether a conversation of the request (of none for null) is left unsent. */
	private static boolean skipped(Long workOrderId) throws Exception
	{
		WorkOrder request = new WorkOrder();
		request.put("id", workOrderId);
		APIRequest call = new APIRequest();
		NotificationTransientObject notification = new NotificationTransientObject(workOrderId == null ? null : request);
		call.transientObject = notification;
		APIContext.setAPIRequest(call);
		NotificationBean bean = new NotificationBean();
		bean.put("type", "conversation");
		new MSPRequestNotificationListener().beforeDBEvent(new EntityEvent(EventType.ADD, call, bean, null));
		APIContext.setAPIRequest(null);
		return notification.getSkipSendNotification();
	}

	@Test
	public void conversationsGoToCCUsersWhereTheAccountEnablesIt() throws Exception
	{
		newDatabase();
		execute("INSERT INTO WorkOrderAccountMapping VALUES (5, 3)");
		execute("INSERT INTO AaaUser (USER_ID) VALUES (8)");
		SignInFilter.setUserId(8L);
		// Account 3 has no notification rule yet, so the conversation is held back.
		assertTrue(skipped(5L));
		execute("INSERT INTO NotificationRules VALUES (3, 'EmailCCUsers_ReqReply', 'E-Mail', TRUE)");
		assertFalse(skipped(5L));
		// Without a request, the conversation is held back as well.
		assertTrue(skipped(null));
		// the technician's
		SignInFilter.setUserId(1L);
		assertTrue(skipped(5L));
	}
}

/*
 * Extends the request notification listener so that, before a conversation notification is added,
 * it may turn sending back on. This applies only outside technician API context and while CC-user
 * notification is globally enabled. The check goes from the request's notification transient
 * object to its parent work order, then to that work order's CC-on-requester-reply e-mail setting.
 * Every other event is left as the parent listener handled it.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.NotificationBean;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.notification.NotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.NotificationV3APIUtil;

public class MSPRequestNotificationListener extends RequestNotificationListener {

	@Override
	public void beforeDBEvent(EntityEvent event) throws Exception {
		super.beforeDBEvent(event);
		if (EventType.ADD.equals(event.getType())) {
			NotificationBean notificationBean = (NotificationBean) event.new_beanobj;
			// Requires every condition in turn: an ADD event, the "conversation" type compared
			// case-insensitively, and a caller that is not a technician in API context.
			if ("conversation".equalsIgnoreCase(notificationBean.getNotificationType()) &&!HdServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
				if (ServiceDeskUtil.IS_NOTIFY_CC_USERS_ENABLED) {
					NotificationTransientObject notifyTrans = NotificationV3APIUtil.getNotificationTransientObject(event.request);
					WorkOrder woBean = (WorkOrder) notifyTrans.getParentBean();
					// Without a parent work order there is no ID to check the setting against, so
					// the skip flag keeps whatever value was set earlier.
					if (woBean != null) {
						Long woID = woBean.getWorkOrderID();
						boolean isccReReplyEnabled = MSPWorkOrderUtil.getInstance().checkNotifyEnabled("EmailCCUsers_ReqReply", "E-Mail", woID);
						if (isccReReplyEnabled) {
							// Only a false value is ever written here, so a disabled setting
							// leaves the existing skip decision unchanged.
							notifyTrans.setSkipSendNotification(Boolean.FALSE);
						}
					}
				}
			}
		}
	}
	
	
}

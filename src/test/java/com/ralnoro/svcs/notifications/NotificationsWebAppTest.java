/*
 * Checks that the web application's root context wires the notification flow: a workflow message
 * sent to its input channel ends up as exactly one alert notification for the addressed user, read
 * back through the alert service.
 */
package com.ralnoro.svcs.notifications;

import static org.junit.Assert.assertEquals;

import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;

import org.junit.Test;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * The notification services started by the web application's root context.
 */
public class NotificationsWebAppTest {

	@Test
	public void webApplicationRunsTheNotificationFlow() throws Exception {
		NotificationsContext ctx = new NotificationsContext(true);
		try {
			ctx.bean("workflowNotificationChannel", MessageChannel.class).send(
					MessageBuilder.withPayload(NotificationFlowTest.message(2, new String[] {"dave"}, null)).build());
			AlertNotificationRetrievalServiceInterface alerts =
					(AlertNotificationRetrievalServiceInterface) ctx.context.getBean("alertNotificationService");
			assertEquals(1, alerts.getNotifications("dave").size());
		} finally {
			// close stops the web application and drops the test database even when an assertion
			// fails.
			ctx.close();
		}
	}
}

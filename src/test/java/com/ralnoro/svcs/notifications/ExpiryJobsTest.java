/*
 * Drives the scheduled expiry handlers through the context from NotificationsContext. Each test
 * sends a workflow message with a past expiration and an expiry action into the workflow channel,
 * then runs the named handler bean once by hand. It then checks that no expired alerts remain,
 * along with what the handler left: fewer notifications, a notification and a mail for the expiry
 * recipient, a fresh notification, a workflow event on the internal channel, or digest mails.
 * clean deletes two users' notifications and drains captured mails before each test so counts
 * start at zero. The digest tests change the mail folder or a directory preference and restore it
 * in a finally block.
 */
package com.ralnoro.svcs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnoro.svcs.events.client.messages.InternalEvent;
import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.events.workflow.WorkflowEvent;
import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.events.workflow.WorkflowNotificationRecipient;
import com.ralnoro.svcs.notifications.client.AlertNotificationExpirationServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;
import com.ralnoro.svcs.notifications.expiry.AbstractExpiredAlertHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * The scheduled expiry handlers through the real context: expired alerts are removed, rerouted,
 * resent, started as workflow processes, or sent as one digest mail per user.
 */
public class ExpiryJobsTest {
	private static NotificationsContext ctx;
	private static MessageChannel workflow;
	private static AlertNotificationRetrievalServiceInterface alerts;
	private static AlertNotificationExpirationServiceInterface expiration;

	@BeforeClass
	public static void start() throws Exception {
		ctx = new NotificationsContext();
		workflow = ctx.bean("workflowNotificationChannel", MessageChannel.class);
		alerts = (AlertNotificationRetrievalServiceInterface) ctx.context.getBean("alertNotificationService");
		// The same bean also serves the expiration interface.
		expiration = (AlertNotificationExpirationServiceInterface) alerts;
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
	}

	@Before
	public void clean() throws Exception {
		alerts.deleteByUser("alice");
		alerts.deleteByUser("dave");
		// Takes and discards mails left by earlier tests, so the mail counts below start at zero.
		ctx.takeMails();
	}

	/** A message to dave (portlet alerts only) that expired a second ago. */
	private static void sendExpired(String action, WorkflowMessage m) {
		// One second in the past, so any handler run afterwards treats the message as expired.
		m.setExpiration(new Date(System.currentTimeMillis() - 1000));
		m.setActionOnExpiry(action);
		workflow.send(MessageBuilder.withPayload(m).build());
	}

	private static WorkflowMessage toDave() {
		return NotificationFlowTest.message(2, new String[] {"dave"}, null);
	}

	/**
	 * Looks up a handler bean by name and runs one pass at once, rather than waiting for its
	 * schedule.
	 */
	private static void run(String handler) {
		ctx.bean(handler, AbstractExpiredAlertHandler.class).handleExpiredAlerts();
	}

	@Test
	public void expiredAlertIsRemovedWithItsNotification() {
		sendExpired("SAS_NOTIFICATION_EXPIRY_REMOVE", toDave());
		// Sending alone creates the notification; nothing expires until a handler runs.
		assertEquals(1, alerts.getNotifications("dave").size());

		run("expiredRemovableAlertsHandler");
		assertTrue(expiration.getExpiredAlerts().isEmpty());
		assertTrue(alerts.getNotifications("dave").isEmpty());
	}

	@Test
	public void expiredAlertIsReroutedToItsExpiryRecipients() throws Exception {
		WorkflowMessage m = toDave();
		WorkflowNotificationRecipient alice = new WorkflowNotificationRecipient();
		alice.setUserid("alice");
		m.setExpiryRecipients(Collections.singletonList(alice));
		sendExpired("SAS_NOTIFICATION_EXPIRY_REROUTE", m);

		// Rerouting takes the notification away from the original recipient, gives it to the
		// expiry recipient and sends one mail.
		run("expiredReroutableAlertsHandler");
		assertTrue(expiration.getExpiredAlerts().isEmpty());
		assertTrue(alerts.getNotifications("dave").isEmpty());
		assertEquals(1, alerts.getNotifications("alice").size());
		assertEquals(1, ctx.takeMails().size());
	}

	@Test
	public void expiredAlertIsResent() {
		sendExpired("SAS_NOTIFICATION_EXPIRY_RESEND", toDave());
		long first = alerts.getNotifications("dave").get(0).getId();

		run("expiredResendableAlertsHandler");
		assertTrue(expiration.getExpiredAlerts().isEmpty());
		assertEquals(1, alerts.getNotifications("dave").size());
		// Resending replaces the notification: there is still one, but it has a new id.
		assertNotEquals(first, alerts.getNotifications("dave").get(0).getId());
	}

	@Test
	public void expiredAlertStartsItsWorkflowProcess() {
		final List<Object> events = new ArrayList<Object>();
		MessageHandler handler = new MessageHandler() {
			public void handleMessage(Message<?> message) {
				events.add(((InternalEvent) message.getPayload()).getEvent());
			}
		};
		SubscribableChannel internal = ctx.bean("internalEventChannel", SubscribableChannel.class);
		// Subscribed only for this test and unsubscribed in finally, so events from other tests
		// never land in events.
		internal.subscribe(handler);
		try {
			WorkflowMessage m = toDave();
			m.setNotificationVariables(Collections.singletonList(new NotificationVariable("amount", "100")));
			sendExpired("ApproveTask", m);

			run("expiredExecutableAlertsHandler");
			assertTrue(expiration.getExpiredAlerts().isEmpty());
			assertEquals(1, events.size());
			WorkflowEvent event = (WorkflowEvent) events.get(0);
			// The expiry action comes back as the label attribute of the workflow event, next to
			// the message's own variable, amount=100.
			assertEquals("ApproveTask", event.getAttributes().get("_sas_wf_label"));
			assertEquals("100", event.getAttributes().get("amount"));
		} finally {
			internal.unsubscribe(handler);
		}
	}

	@Test
	public void digestThatCannotBeMailedIsKeptForTheNextRun() throws Exception {
		// No expiration is set; the _DIGEST_ count below shows this message was stored as a digest
		// entry.
		workflow.send(MessageBuilder.withPayload(NotificationFlowTest.message(2, new String[] {"carol"}, null)).build());
		// the mail stand-in cannot write into a file
		assertTrue(ctx.mailFolder.delete() && ctx.mailFolder.createNewFile());
		try {
			run("expiredDeferredNotificationsHandler");
			fail("the digest was mailed");
		} catch (RuntimeException expected) {
		} finally {
			// Restored in finally, so later mail captures work even when the run unexpectedly
			// succeeds.
			assertTrue(ctx.mailFolder.delete() && ctx.mailFolder.mkdir());
		}
		// The failed run leaves the digest entry in place; the second run mails it and then clears
		// it.
		assertEquals(1, expiration.getExpiredAlertsByAction("_DIGEST_").size());

		run("expiredDeferredNotificationsHandler");
		assertTrue(expiration.getExpiredAlerts().isEmpty());
		assertEquals(1, ctx.takeMails().size());
	}

	private static String textPart(String mail) {
		// Keeps only the part before the HTML marker, so phrases counted below are not counted
		// again in the HTML copy.
		return mail.substring(0, mail.indexOf("--- text/html ---"));
	}

	@Test
	public void digestsAreSentAsOneMailPerUser() throws Exception {
		Properties directory = ctx.bean("platformDirectory", Properties.class);
		String alicePreference = directory.getProperty("user.alice.pref.Notifications.AlertsType");
		// 256 is the digest bit (FlowRulesTest routes it to digestAlertChannel), so this user also
		// gets digest entries; the old value is put back in finally.
		directory.setProperty("user.alice.pref.Notifications.AlertsType", "256");
		try {
			workflow.send(MessageBuilder.withPayload(NotificationFlowTest.message(2, new String[] {"carol"}, null)).build());
			workflow.send(MessageBuilder.withPayload(NotificationFlowTest.message(2, new String[] {"carol", "alice"}, null)).build());
			// Three entries: two for the first recipient and one for the second; nothing is mailed
			// until the handler runs.
			assertEquals(3, expiration.getExpiredAlertsByAction("_DIGEST_").size());
			assertTrue(ctx.takeMails().isEmpty());

			run("expiredDeferredNotificationsHandler");
			assertTrue(expiration.getExpiredAlerts().isEmpty());
			List<String> mails = ctx.takeMails();
			assertEquals(2, mails.size());
			String carol = textPart(mails.get(0).contains("To: carol@") ? mails.get(0) : mails.get(1));
			// The two mails are told apart by their To headers, since their order is not fixed.
			String alice = textPart(mails.get(0).contains("To: alice@") ? mails.get(0) : mails.get(1));
			// Occurrences are counted by split length minus one: text "a P b P c" splits into
			// three parts, which gives 2 for phrase P.
			assertEquals(2, carol.split("you have a new task").length - 1);
			assertTrue(carol, carol.contains("Subject: Notification digest "));
			assertEquals(1, alice.split("Sie haben eine neue Aufgabe").length - 1);
			assertTrue(alice, alice.contains("Subject: Benachrichtigungs\u00fcbersicht "));
		} finally {
			directory.setProperty("user.alice.pref.Notifications.AlertsType", alicePreference);
		}
	}
}

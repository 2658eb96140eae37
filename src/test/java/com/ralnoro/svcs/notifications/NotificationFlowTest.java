/*
 * Pushes workflow and alert messages through the notifications Spring context held by
 * NotificationsContext and checks every output: mails drained with takeMails, portlet inbox
 * entries from the retrieval service, digest entries from the expiration service, and events on
 * the internal channel. One context is built for the whole class, and mails are drained after each
 * test so every test counts only its own. message() builds the shared workflow payload, whose
 * description is a localizable key resolved for each recipient.
 */
package com.ralnoro.svcs.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.svcs.alerts.client.Alert;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.events.client.messages.InternalEvent;
import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.events.workflow.WorkflowNotificationGroup;
import com.ralnoro.svcs.events.workflow.WorkflowNotificationRecipient;
import com.ralnoro.svcs.notifications.client.AlertNotification;
import com.ralnoro.svcs.notifications.client.AlertNotificationExpirationServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;
import com.ralnoro.svcs.notifications.client.DeferredNotification;
import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.integration.MergeVariableExtractor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.messaging.Message;
import org.springframework.messaging.MessageChannel;
import org.springframework.messaging.MessageHandler;
import org.springframework.messaging.SubscribableChannel;
import org.springframework.messaging.support.MessageBuilder;

/**
 * The notification message flow through its real context: a workflow message to a user and a
 * group, delivered by mail, portlet, SMS and digest as each user prefers; group mail; held alerts.
 */
public class NotificationFlowTest {
	private static NotificationsContext ctx;
	private static MessageChannel workflow;
	private static AlertNotificationRetrievalServiceInterface alerts;
	/**
	 * The same bean as alerts, seen through its expiration interface.
	 */
	private static AlertNotificationExpirationServiceInterface expiration;

	@BeforeClass
	public static void start() throws Exception {
		ctx = new NotificationsContext();
		workflow = ctx.bean("workflowNotificationChannel", MessageChannel.class);
		alerts = (AlertNotificationRetrievalServiceInterface) ctx.context.getBean("alertNotificationService");
		// The cast fails at setup if the alert bean does not also implement the expiration
		// interface.
		expiration = (AlertNotificationExpirationServiceInterface) alerts;
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
	}

	@After
	public void emptyMailFolder() throws Exception {
		// Drains whatever a test left so the next test's takeMails starts empty.
		ctx.takeMails();
	}

	/**
	 * Builds a payload with the given notification type, user ids and optional group; the task=17
	 * parameter shows up in the mailed link, and the $task.review$ key becomes the localized task
	 * title.
	 */
	static WorkflowMessage message(int type, String[] users, String group) {
		WorkflowMessage m = new WorkflowMessage();
		m.setEventName("workflow.task.assigned");
		m.setNotificationTemplate("SAS_Workflow_Notification");
		m.setNotificationType(type);
		m.setDirective("OpenTask");
		m.setDescription("$task.review$");
		Properties p = new Properties();
		p.setProperty("task", "17");
		m.setHttpParameters(p);
		List<WorkflowNotificationRecipient> recipients = new ArrayList<WorkflowNotificationRecipient>();
		for (String user : users) {
			WorkflowNotificationRecipient r = new WorkflowNotificationRecipient();
			r.setUserid(user);
			recipients.add(r);
		}
		m.setRecipients(recipients);
		if (null != group) {
			WorkflowNotificationGroup g = new WorkflowNotificationGroup();
			g.setGroupName(group);
			m.setGroups(Collections.singletonList(g));
		}
		return m;
	}

	/**
	 * Matches only a To header holding exactly that address, and fails with every captured mail
	 * listed when there is none.
	 */
	private static String mailTo(List<String> mails, String address) {
		for (String mail : mails) {
			if (mail.contains("\nTo: " + address + "\n")) {
				return mail;
			}
		}
		throw new AssertionError("no mail to " + address + " in " + mails);
	}

	@Test
	public void workflowMessageIsDeliveredAsEachRecipientPrefers() throws Exception {
		Properties settings = ctx.bean("configurationService", ConfigurationServiceInterface.class)
				.getServices("SAS Application Infrastructure").get(0).getSettings();
		// Enforces an 80-character SMS limit so the text is cut to fit.
		settings.setProperty("Policy.EnforceSMSMessageLength", "true");
		settings.setProperty("Notifications.SMSMessageLength", "80");

		// Only one user is listed; the other recipients checked below come from the group, each
		// reached in their preferred way.
		workflow.send(MessageBuilder.withPayload(message(2, new String[] {"alice"}, "Approvers")).build());

		List<String> mails = ctx.takeMails();
		// Two mails: the listed user's mail and one SMS; digest and portlet deliveries send none.
		assertEquals(2, mails.size());
		// alice (mail and portlet, German, HTML)
		String alice = mailTo(mails, "alice@127.0.0.1");
		assertTrue(alice, alice.contains("Subject: [Alert] Aufgabe: Quartalsbericht pr\u00fcfen\n"));
		assertTrue(alice, alice.contains("Hallo Alice Archer"));
		assertTrue(alice, alice.contains("/SASLogon/Director?_directive=OpenTask&task=17"));
		assertTrue(alice, alice.contains("--- text/html ---"));
		List<AlertNotification> inbox = alerts.getNotifications("alice");
		assertEquals(1, inbox.size());
		assertEquals("Aufgabe: Quartalsbericht pr\u00fcfen", inbox.get(0).getName());
		assertEquals(2, inbox.get(0).getType());
		// bob (SMS, cut to the policy length)
		String sms = mailTo(mails, "5550002@sms.127.0.0.1");
		String from = "notifications@127.0.0.1", subject = "[Alert] Task: Review the quarterly report";
		// The body starts after the blank line ending the headers and drops the trailing newline.
		String text = sms.substring(sms.indexOf("\n\n") + 2, sms.length() - 1);
		assertTrue(sms, sms.contains("Subject: " + subject + "\n"));
		// Sender 23 + subject 41 + text 16 = 80, the policy length.
		assertEquals(80, from.length() + subject.length() + text.length());
		assertEquals("New task for Bob", text);
		// carol (digest entry)
		List<ExpiringAlert> digest = expiration.getExpiredAlertsByAction("_DIGEST_");
		assertEquals(1, digest.size());
		assertEquals("carol", ((DeferredNotification) digest.get(0).getOriginalEvent()).getRecipient().getUserid());
		// dave (no preference: portlet)
		assertEquals(1, alerts.getNotifications("dave").size());
		assertTrue(alerts.getNotifications("bob").isEmpty());
	}

	@Test
	public void arrayVariableIsLocalizedForEachUser() throws Exception {
		MergeVariableExtractor extractor = ctx.bean("mergeVariableExtractor", MergeVariableExtractor.class);
		List<NotificationVariable> variables = Collections.singletonList(
				new NotificationVariable("tasks", new String[] {"$task.review$"}));
		assertEquals("Quartalsbericht pr\u00fcfen",
				((String[]) extractor.getRecipientVariables(variables, Locale.GERMAN).get("tasks"))[0]);
		assertEquals("Review the quarterly report",
				((String[]) extractor.getRecipientVariables(variables, Locale.ENGLISH).get("tasks"))[0]);
	}

	@Test
	public void groupMailGoesToEveryoneWithAnAddress() throws Exception {
		// Type 3 sends one mail to the group; the listed user without an address and the unknown
		// user add no recipients.
		workflow.send(MessageBuilder.withPayload(message(3, new String[] {"dave", "nobody"}, "Approvers")).build());

		List<String> mails = ctx.takeMails();
		assertEquals(1, mails.size());
		// The To header is the second line of the captured mail, and its address order is not
		// fixed.
		String to = mails.get(0).split("\n")[1];
		assertTrue(to, to.equals("To: bob@127.0.0.1, carol@127.0.0.1") || to.equals("To: carol@127.0.0.1, bob@127.0.0.1"));
		assertTrue(mails.get(0), mails.get(0).contains("Subject: [Alert] Task: Review the quarterly report\n"));
	}

	@Test
	public void heldAlertIsFilteredOut() throws Exception {
		final List<Object> events = new ArrayList<Object>();
		MessageHandler handler = new MessageHandler() {
			public void handleMessage(Message<?> message) {
				events.add(((InternalEvent) message.getPayload()).getEvent());
			}
		};
		// A handler subscribed on the internal channel records each event the alert flow emits.
		SubscribableChannel internal = ctx.bean("internalEventChannel", SubscribableChannel.class);
		internal.subscribe(handler);
		try {
			Alert alert = new Alert();
			alert.setId(7);
			// A 60000 ms hold interval makes a repeat of the same alert id within a minute be
			// held.
			alert.setNotificationHoldInterval(60000);
			MessageChannel in = ctx.bean("alertNotificationChannel", MessageChannel.class);
			in.send(MessageBuilder.withPayload(alert).build());
			in.send(MessageBuilder.withPayload(alert).build());
			// The sends are counted right after they return, so delivery must be synchronous; the
			// second send produces no event.
			assertEquals(1, events.size());
		} finally {
			// Unsubscribes even on failure so the handler does not outlive the test on the shared
			// context.
			internal.unsubscribe(handler);
		}
	}
}

/*
 * Checks three pieces of the notification flow without a context: NotificationRouter's choice of
 * channels from a delivery bit mask and an expiry header, SmsMailTransformer's trimming under a
 * configured length policy, and DeferredNotificationsSplitter's grouping by user. Each test builds
 * the object directly and feeds it input made by hand.
 */
package com.ralnoro.svcs.notifications;

import static org.junit.Assert.assertEquals;

import com.ralnoro.svcs.config.client.ConfigurationService;
import com.ralnoro.svcs.mail.client.Mail;
import com.ralnoro.svcs.notifications.client.DeferredNotification;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.notifications.integration.DeferredNotificationsSplitter;
import com.ralnoro.svcs.notifications.integration.NotificationRouter;
import com.ralnoro.svcs.notifications.integration.SmsData;
import com.ralnoro.svcs.notifications.integration.SmsMailTransformer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;

/**
 * The rules the flow rests on: delivery type bit mask, SMS length policy, one digest per user.
 */
public class FlowRulesTest {

	/**
	 * Routes a recipient with the given mask and null as the second argument; when expiring, the
	 * header map holds a NOTIFICATION_EXPIRATION date.
	 */
	private static List<String> route(int deliveryType, boolean expiring) {
		NotificationRecipient r = new NotificationRecipient("u");
		r.setDeliveryType((short) deliveryType);
		return new NotificationRouter().routeNotification(r, null,
				expiring ? Collections.<String, Object>singletonMap("NOTIFICATION_EXPIRATION", new java.util.Date()) : null);
	}

	@Test
	public void routerFollowsTheDeliveryBitMask() {
		// 32|128 gives mail then SMS; 64|256 with expiry gives portlet then digest; 256|8 with
		// expiry adds recipientExpirationTransformationChannel after digest.
		assertEquals(Arrays.asList("mailAlertChannel", "smsAlertChannel"), route(32 | 128, false));
		assertEquals(Arrays.asList("portletAlertChannel", "digestAlertChannel"), route(64 | 256, true));
		assertEquals(Arrays.asList("digestAlertChannel", "recipientExpirationTransformationChannel"), route(256 | 8, true));
		// no delivery type and no user: mail and portlet
		assertEquals(Arrays.asList("mailAlertChannel", "portletAlertChannel"), route(0, false));
	}

	private static Mail sms(String policy, String length, String from, String subject, String message) throws Exception {
		ConfigurationService config = new ConfigurationService();
		// The settings come from an in-memory properties resource, where backslashes escape the
		// spaces in the keys.
		config.setSettingsLocations(new Resource[] {new ByteArrayResource((
				"SAS\\ Application\\ Infrastructure/Policy.EnforceSMSMessageLength=" + policy + "\n"
				+ "SAS\\ Application\\ Infrastructure/Notifications.SMSMessageLength=" + length + "\n").getBytes("UTF-8"))});
		SmsMailTransformer t = new SmsMailTransformer();
		t.setConfigurationService(config);
		return t.createMail(new SmsData(Collections.singletonList("1@sms"), from, subject, message));
	}

	private static String repeat(char c, int n) {
		char[] a = new char[n];
		Arrays.fill(a, c);
		return new String(a);
	}

	@Test
	public void smsIsCutToThePolicyLengthMessageFirst() throws Exception {
		// With the policy on and a length of 30, the 10-character sender leaves 20 for subject and
		// message, so the 40-character subject is cut to 20 and the message is left empty.
		Mail m = sms("true", "30", repeat('f', 10), repeat('s', 40), repeat('m', 5));
		assertEquals("", m.getTextMessage());
		assertEquals(repeat('s', 20), m.getSubject());
		assertEquals(repeat('f', 10), m.getFrom());

		// without the policy the default of 120 applies
		m = sms("false", "30", repeat('f', 10), repeat('s', 30), repeat('m', 100));
		assertEquals(80, m.getTextMessage().length());
	}

	@Test
	public void digestsAreSplitPerUser() {
		DeferredNotification a1 = new DeferredNotification(new NotificationRecipient("a"), null, null);
		DeferredNotification b = new DeferredNotification(new NotificationRecipient("b"), null, null);
		DeferredNotification a2 = new DeferredNotification(new NotificationRecipient("a"), null, null);
		List<List<DeferredNotification>> digests =
				new DeferredNotificationsSplitter().split(Arrays.<Object>asList(a1, b, "not a notification", a2));
		assertEquals(2, digests.size());
		List<DeferredNotification> forA = digests.get(0).contains(a1) ? digests.get(0) : digests.get(1);
		assertEquals(Arrays.asList(a1, a2), forA);
	}
}

package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.identity.client.User;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;
import com.ralnoro.svcs.webapp.resolvers.PreferenceResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;
import org.springframework.integration.annotation.Headers;
import org.springframework.integration.annotation.Router;

/**
 * Chooses the delivery channels from the delivery type bit mask: 32 is mail, 64 is portlet, 128 is
 * SMS, and 256 is digest.
 */
public class NotificationRouter {
	private static final Logger logger = Logger.getLogger(NotificationRouter.class);

	final static String SMS_CHANNEL = "smsAlertChannel";
	final static String PORTLET_CHANNEL = "portletAlertChannel";
	final static String MAIL_CHANNEL = "mailAlertChannel";
	final static String DIGEST_CHANNEL = "digestAlertChannel";

	final static String EXPIRATION_CHANNEL = "recipientExpirationTransformationChannel";
	final static String DEFAULT_CHANNEL = "portletAlertChannel";

	private PreferenceResolver preferenceResolver;

	@Autowired
	public void setPreferenceResolver(PreferenceResolver preferenceResolver) {
		this.preferenceResolver = preferenceResolver;
	}

	/**
	 * Route the notification to the appropriate delivery channel(s).
	 * 
	 * @return a list of appropriate delivery channels.
	 */
	@Router
	public List<String> routeNotification(NotificationRecipient recipient,
			@Header(value = "USER_DETAILS", required = false) User user, @Headers Map<String, Object> headers) {

		ArrayList<String> channels = new ArrayList<String>();
		short deliveryType = recipient.getDeliveryType();
		// if the recipient does not specify a delivery type, use the user's preference (portlet if it cannot be
		// read); without a user, deliver through mail and portlet
		if (0 == deliveryType || 16 == deliveryType) {
			if (null != user) {
				String preference = preferenceResolver.getPreference(user.getId(), "Notifications.AlertsType");

				deliveryType = 64;
				try {
					// A null or non-numeric preference raises NumberFormatException, so the
					// default of 64 stays.
					deliveryType = Short.parseShort(preference);
				} catch (NumberFormatException ex) {
					logger.warn("Received error processing Notifications.AlertsType preference value: " + preference);
				}
			} else {
				deliveryType = 96;
			}
		}

		if (isBitSet(deliveryType, (short) 32)) {
			channels.add(NotificationRouter.MAIL_CHANNEL);
		}
		if (isBitSet(deliveryType, (short) 64)) {
			channels.add(NotificationRouter.PORTLET_CHANNEL);
		}
		if (isBitSet(deliveryType, (short) 128)) {
			channels.add(NotificationRouter.SMS_CHANNEL);
		}
		if (isBitSet(deliveryType, (short) 256)) {
			channels.add(NotificationRouter.DIGEST_CHANNEL);
		}

		// When there is an expiration context for this recipient and no portlet delivery, the expiration channel is
		// added last in the channel list.
		if (null != headers && null != headers.get("NOTIFICATION_EXPIRATION")) {
			// The portlet channel handles expiration through its own path, so the expiration
			// channel is added only when portlet delivery is absent.
			if (!channels.contains(NotificationRouter.PORTLET_CHANNEL)) {
				channels.add(NotificationRouter.EXPIRATION_CHANNEL);
			}
		}

		return channels;
	}

	private boolean isBitSet(short deliveryType, short bit) {
		// True only when every bit of "bit" is set in deliveryType.
		return (bit & deliveryType) == bit;
	}
}

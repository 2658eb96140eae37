package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.notifications.client.AlertNotificationExpirationServiceInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;

/**
 * Links an expiration record to the alert notification that was created for it.
 */
public class NotificationExpirationUpdater {

	AlertNotificationExpirationServiceInterface expiration;

	@Autowired
	public void setExpiration(AlertNotificationExpirationServiceInterface expiration) {
		this.expiration = expiration;
	}

	/**
	 * Updates the Alert Expiration record so that it properly references the new Alert Notification.
	 * 
	 * @param alertNotificationId the alert notification id.
	 * @param expirationId the Alert expiration ID.
	 */
	public void updateExpirationRecord(long alertNotificationId,
			@Header("NOTIFICATION_EXPIRATION_ID") long expirationId) {

		// An id of zero or less means no expiration record exists; the extractor returns -1 when a
		// message has no expiration date.
		if (expirationId > 0) {
			expiration.addAlertAssociation(expirationId, alertNotificationId);
		}
	}
}

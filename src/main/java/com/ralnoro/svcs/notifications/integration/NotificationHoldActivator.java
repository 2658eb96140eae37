/*
 * Starts a hold on an alert's notifications when the alert's own hold interval or the
 * NOTIFICATION_HOLD_INTERVAL header is positive.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.alerts.client.Alert;
import com.ralnoro.svcs.notifications.client.AlertNotificationHoldServiceInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;

public class NotificationHoldActivator {
	private AlertNotificationHoldServiceInterface holdService;

	@Autowired
	public void setHoldService(AlertNotificationHoldServiceInterface holdService) {
		this.holdService = holdService;
	}

	public void activateHoldIfNecessary(Alert alert,
			@Header("NOTIFICATION_HOLD_INTERVAL") long holdInterval) {
		long localInterval = alert.getNotificationHoldInterval();
		// Either interval alone is enough; when both are zero or negative no hold is started.
		if (localInterval > 0 || holdInterval > 0) {
			this.holdService.activateHold(alert.getId());
		}
	}
}

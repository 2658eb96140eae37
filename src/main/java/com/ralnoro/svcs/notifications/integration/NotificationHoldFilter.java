/*
 * Boolean check for alerts: returns true, letting the alert through, only when the hold service
 * reports no active hold under the header's interval.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.alerts.client.Alert;
import com.ralnoro.svcs.notifications.client.AlertNotificationHoldServiceInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.integration.annotation.Header;

public class NotificationHoldFilter {
	private AlertNotificationHoldServiceInterface holdService;

	@Autowired
	public void setHoldService(AlertNotificationHoldServiceInterface holdService) {
		this.holdService = holdService;
	}

	/**
	 * A held alert returns false.
	 */
	public boolean holdNotification(Alert alert,
			@Header("NOTIFICATION_HOLD_INTERVAL") long holdInterval) {
		return !holdService.hasActiveHold(alert, holdInterval);
	}
}

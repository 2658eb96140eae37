package com.ralnoro.svcs.notifications.client;

import com.ralnoro.svcs.alerts.client.Alert;

/**
 * Pauses end-user notification of an alert for a hold interval.
 */
public interface AlertNotificationHoldServiceInterface {
	public boolean hasActiveHold(Alert alert, long interval);
	/**
	 * Keyed by alert id; removeHold ends the pause for that same alert.
	 */
	public long activateHold(long alertId);
	public void removeHold(long alertId);
}

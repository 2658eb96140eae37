package com.ralnoro.svcs.notifications.client;

import java.util.List;

/**
 * Keeps alerts that expire and hands out the expired ones to the expiry handlers.
 */
public interface AlertNotificationExpirationServiceInterface {
	public long addExpiringAlert(ExpiringAlert alert);
	public void remove(long id);
	public List<ExpiringAlert> getExpiredAlerts();
	public List<ExpiringAlert> getExpiredAlertsByAction(String action);
	public List<ExpiringAlert> getExpiredExecutableAlerts();
	/**
	 * Links a posted notification to an expiring alert by their two ids.
	 */
	public void addAlertAssociation(long notificationId, long alertId);
}

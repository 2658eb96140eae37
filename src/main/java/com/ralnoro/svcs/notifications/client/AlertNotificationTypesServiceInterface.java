/*
 * Looks up one notification type by its short code, or lists all of them, as AlertNotificationType
 * beans.
 */
package com.ralnoro.svcs.notifications.client;

import java.util.List;

/**
 * Reads the notification types.
 */
public interface AlertNotificationTypesServiceInterface {
	public AlertNotificationType getAlertNotificationType(short id);
	public List<AlertNotificationType> getAlertNotificationTypes();
}

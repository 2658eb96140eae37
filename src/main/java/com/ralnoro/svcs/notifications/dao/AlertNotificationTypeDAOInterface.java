package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.AlertNotificationType;

import java.util.List;

/**
 * Provides the logic for retrieving different alert notification types.
 */
public interface AlertNotificationTypeDAOInterface {
	/**
	 * Reads a single notification type by its code; the JDBC implementation throws when no row
	 * matches.
	 */
	public AlertNotificationType getById(short id);
	public List<AlertNotificationType> getAll();
}

/*
 * Contract for creating, reading and deleting users' alert notifications, looked up by long id, by
 * user, or by user together with a short type code; create returns a long.
 */
package com.ralnoro.svcs.notifications.client;

import java.util.List;

/**
 * Creates, reads and deletes the alert notifications of users.
 */
public interface AlertNotificationRetrievalServiceInterface {
	public long create(AlertNotification notification);
	public List<AlertNotification> getNotifications(String userid);
	/**
	 * The short type narrows the per-user list here, and the per-user delete below in the same
	 * way.
	 */
	public List<AlertNotification> getNotifications(String userid, short type);
	public AlertNotification getById(long id);
	public boolean exists(long id);
	public void delete(long id);
	public void deleteByUser(String userid);
	public void deleteByUserAndType(String userid, short type);
}

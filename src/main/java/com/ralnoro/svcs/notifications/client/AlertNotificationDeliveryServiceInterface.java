package com.ralnoro.svcs.notifications.client;

/**
 * Marks alert notifications as read or unread.
 */
public interface AlertNotificationDeliveryServiceInterface {
	public void markAsRead(long id);
	public void markAsUnread(long id);
	/**
	 * Acts on every notification of the user at once, not on a single id.
	 */
	public void markAsReadByUser(String userid);
}

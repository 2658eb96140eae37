package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.AlertNotification;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.client.NotificationRecipient;

import java.util.List;

/**
 * Persistence contract for alert notifications. Implementations resolve labels and fallback names
 * before storing, so callers may pass partly filled contexts. Lookup by id is expected to fail
 * loudly rather than return null in the SQL map implementation; check exists first when absence is
 * normal.
 */
public interface AlertNotificationDAOInterface {
	
	/**
	 * Persists a new notification using the supplied information encapsulated by the specified
	 * context and recipient.
	 * 
	 * @param context notification context
	 * @param recipient notification recipient
	 * @return the id of the created notification
	 */
	public long create(NotificationContext context, NotificationRecipient recipient);
	
	/**
	 * Persists a new notification using the supplied information encapsulated by the
	 * provided alert notification.
	 * 
	 * @param notification alert notification
	 * @return the id of the created notification
	 */
	public long create(AlertNotification notification);
	
	/**
	 * Finds all notifications for a user.
	 * 
	 * @param userid user identifier
	 * @return list of alert notifications
	 */
	public List<AlertNotification> findByUser(String userid);
	
	/**
	 * Finds notifications based on type for a user.
	 * 
	 * @param userid user identifier
	 * @param postToInbox notification type
	 * @return list of alert notifications
	 */
	public List<AlertNotification> findByUserAndType(String userid, short postToInbox);
	
	/**
	 * Deletes a given alert notification.
	 *  
	 * @param id notification identifier
	 * @return the number of deleted instances
	 */
	public int delete(long id);
	
	/**
	 * Deletes all notifications for a user.
	 *  
	 * @param userid user identifier
	 * @return the number of deleted instances
	 */
	public int deleteByUser(String userid);
	
	/**
	 * Deletes notifications based on type for a user.
	 *  
	 * @param userid user identifier
	 * @param postToInbox notification type
	 * @return the number of deleted instances
	 */
	public int deleteByUserAndType(String userid, short postToInbox);
	
	/**
	 * Does a notification exist for a given identifier?
	 * 
	 * @param id notification identifier
	 * @return exists true if so; false otherwise
	 */
	public boolean exists(long id);
	
	/**
	 * Retrieves a notification by its identifier.
	 * 
	 * @param id notification identifier
	 * @return alert notification
	 */
	public AlertNotification getById(long id);
	
	/**
	 * Change a specific notification state to 'read'.
	 * 
	 * @param id notification identifier.
	 */
	public void setAsRead(long id);
	
	/**
	 * Change a specific notification state to 'unread'.
	 * 
	 * @param id notification identifier.
	 */
	public void setAsUnread(long id);
}

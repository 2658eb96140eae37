package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.NotificationHold;

/**
 * Responsible for persisting and retrieving 'holds' made against notifications.  While a hold
 * exists for an alert, end-user notification of that alert is paused.
 */
public interface AlertNotificationHoldsDAOInterface {
	/**
	 * Persists a new notification hold using the information contained within the specified 
	 * object to the database.
	 * 
	 * @param hold alert notification hold
	 * @return the id of the alert associated with the hold
	 */
	public long create(NotificationHold hold);

	/**
	 * Retrieves a hold using the corresponding alert identifier as its filter.
	 * 
	 * @param id id of alert
	 * @return a notification hold if one exists; otherwise, null is returned indicating that
	 * end-user notification may continue. 
	 */
	public NotificationHold getByAlertId(long id);

	/**
	 * Attempts to remove a hold by using the supplied alert id as its key.
	 * 
	 * @param id id of alert
	 * @return status int result of delete operation
	 */
	public int delete(long id);
}

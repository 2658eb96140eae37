package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.ExpiringAlert;

import java.util.List;

/**
 * Persistence contract for alerts that carry an expiration date. Expiry queries compare against
 * the clock at call time, so repeated calls can return a growing set until rows are deleted.
 */
public interface AlertNotificationExpiryDAOInterface {
	
	/**
	 * Persists a new expiring alert.
	 * 
	 * @param alert expiring alert
	 * @return the id of the created expiring alert
	 */
	public long create(ExpiringAlert alert);
	
	/**
	 * Deletes a given expiring alert.
	 *  
	 * @param id expiring alert identifier
	 * @return the number of deleted instances
	 */
	public int delete(long id);
	
	/**
	 * Find all expired notifications relative to the current date/time.
	 * 
	 * @return list of expiring alerts
	 */
	public List<ExpiringAlert> findExpired();
	
	/**
	 * Find all expired notifications relative to the current date/time for the given
	 * action.
	 * 
	 * @param action action identifier
	 * @return list of expiring alerts
	 */
	public List<ExpiringAlert> findExpiredByAction(String action);
	
	/**
	 * Associates an alert with the expiring alert of the given notification.
	 * 
	 * @param notificationId notification id
	 * @param alertId alert id
	 */
	public void addAlertAssociation(long notificationId, long alertId);
}

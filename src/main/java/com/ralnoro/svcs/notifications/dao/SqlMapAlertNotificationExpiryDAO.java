/*
 * Stores and retrieves alerts that carry an expiration time, using MyBatis statements in the
 * AlertNotificationExpiry namespace. Writes go through ExpiringAlertData, which serializes the
 * alert's original event to bytes. Reads map rows to ExpiringAlertData and unwrap each one into an
 * ExpiringAlert, deserializing the event on the way out.
 */
package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.ExpiringAlert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.mybatis.spring.support.SqlSessionDaoSupport;

public class SqlMapAlertNotificationExpiryDAO extends SqlSessionDaoSupport implements AlertNotificationExpiryDAOInterface {
	public static final String KEYGEN_NAME = "sasapp/alertexpiry";

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationExpiryDAOInterface#create(com.ralnoro.svcs.notifications.client.ExpiringAlert)
	 */
	@Override
	public long create(ExpiringAlert alert) {
		// A missing expiration date is rejected before anything is serialized or inserted.
		if(null == alert.getExpirationDate())
			throw new RuntimeException("Date/time of alert with expiration must not be null");
		
		ExpiringAlertData data = new ExpiringAlertData(alert);
		getSqlSession().insert("AlertNotificationExpiry.create", data);
		// ExpiringAlertData's id setter writes through to the wrapped alert, so an id given to the
		// wrapper during the insert can be read back here from the original alert.
		return alert.getId();
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationExpiryDAOInterface#delete(long)
	 */
	@Override
	public int delete(long id) {
		return getSqlSession().delete("AlertNotificationExpiry.delete", id);
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationExpiryDAOInterface#findExpired()
	 */
	@Override
	public List<ExpiringAlert> findExpired() {
		// The cutoff is read from this server's clock at the moment of the call.
		Date now = new Date();
		List<ExpiringAlertData> list = getSqlSession().selectList("AlertNotificationExpiry." 
				+ "findExpired", now);
		ArrayList<ExpiringAlert> expired = new ArrayList<ExpiringAlert>();
		for(ExpiringAlertData e : list) {
			// getExpiringAlert deserializes the stored event bytes; if that fails, the error is
			// logged and the alert is still returned, with a null event.
			expired.add(e.getExpiringAlert());
		}
		return expired;
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationExpiryDAOInterface#findExpiredByAction(java.lang.String)
	 */
	@Override
	public List<ExpiringAlert> findExpiredByAction(String action) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// Uses the same current-time cutoff as findExpired, passed under the date key together
		// with the action filter.
		map.put("date", new Date());
		map.put("action", action);
		List<ExpiringAlertData> list = 
			getSqlSession().selectList("AlertNotificationExpiry.findExpiredByAction", map);
		ArrayList<ExpiringAlert> expired = new ArrayList<ExpiringAlert>();
		for(ExpiringAlertData e : list) {
			expired.add(e.getExpiringAlert());
		}
		return expired;
	}
	
	@Override
	public void addAlertAssociation(long notificationId, long alertId) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("notificationId", notificationId);
		map.put("alertId", alertId);
		getSqlSession().update("AlertNotificationExpiry.addAlertAssociation", map);
	}
}

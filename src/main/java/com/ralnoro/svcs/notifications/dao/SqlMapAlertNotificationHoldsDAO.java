/*
 * Persists, looks up and removes notification holds with MyBatis statements in the
 * AlertNotificationHold namespace, each hold keyed by the id of the alert it pauses.
 */
package com.ralnoro.svcs.notifications.dao;

import com.ralnoro.svcs.notifications.client.NotificationHold;

import org.apache.log4j.Logger;
import org.mybatis.spring.support.SqlSessionDaoSupport;

public class SqlMapAlertNotificationHoldsDAO extends SqlSessionDaoSupport implements AlertNotificationHoldsDAOInterface {
	private Logger logger = Logger.getLogger(getClass());
	
	/** 
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationHoldsDAOInterface#create(com.ralnoro.svcs.notifications.client.NotificationHold)
	 */
	@Override
	public long create(NotificationHold hold) {
		// A hold without a timestamp is rejected before the insert. The returned value is the
		// hold's alert id, the same key that lookup and delete use, not a generated one.
		if(null == hold.getTimestamp())
			throw new RuntimeException("Date/time of notificiation hold must not be null");
		
		getSqlSession().insert("AlertNotificationHold.create", hold);
		return hold.getAlertId();
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationHoldsDAOInterface#delete(long)
	 */
	@Override
	public int delete(long id) {
		return getSqlSession().delete("AlertNotificationHold.delete", id);
	}

	/**
	 * @see com.ralnoro.svcs.notifications.dao.AlertNotificationHoldsDAOInterface#getByAlertId(long)
	 */
	@Override
	public NotificationHold getByAlertId(long id) {
		NotificationHold hold = (NotificationHold) getSqlSession().selectOne("AlertNotificationHold.find", id);
		// A missing hold is a normal outcome: null is returned, and the absence is logged only
		// when info level is enabled.
		if(null == hold && logger.isInfoEnabled())
			logger.info("Unable to find a notification hold with id '" + Long.toString(id) + 
				"'; however, end-user notification may continue.");
		
		return hold;
	}
}

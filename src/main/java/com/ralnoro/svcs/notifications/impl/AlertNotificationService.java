/*
 * This service implements the retrieval, delivery, hold, type and expiration interfaces by
 * delegating to four DAOs: notifications, holds, notification types and expiring alerts. The
 * class-level setting runs every method in a REQUIRED transaction unless the method overrides it
 * with a read-only or SUPPORTS setting. activateHold stamps a hold with the current time, and
 * hasActiveHold later checks that hold and deletes it once it has lapsed. The expiration methods
 * serve the scheduled expired-alert handlers, which fetch expired alerts by action or as the
 * executable remainder and call remove after processing each one.
 */
package com.ralnoro.svcs.notifications.impl;

import com.ralnoro.framework.annotation.services.Publishable;
import com.ralnoro.svcs.alerts.client.Alert;
import com.ralnoro.svcs.notifications.client.AlertNotification;
import com.ralnoro.svcs.notifications.client.AlertNotificationDeliveryServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationExpirationServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationHoldServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationRetrievalServiceInterface;
import com.ralnoro.svcs.notifications.client.AlertNotificationType;
import com.ralnoro.svcs.notifications.client.AlertNotificationTypesServiceInterface;
import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.client.NotificationHold;
import com.ralnoro.svcs.notifications.dao.AlertNotificationDAOInterface;
import com.ralnoro.svcs.notifications.dao.AlertNotificationExpiryDAOInterface;
import com.ralnoro.svcs.notifications.dao.AlertNotificationHoldsDAOInterface;
import com.ralnoro.svcs.notifications.dao.AlertNotificationTypeDAOInterface;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service for managing and delivering notifications relative
 * to alert states.
 * 
 */
@Service
@Transactional(propagation=Propagation.REQUIRED)
@Publishable
public class AlertNotificationService implements
    AlertNotificationRetrievalServiceInterface,
    AlertNotificationDeliveryServiceInterface,
    AlertNotificationHoldServiceInterface,
    AlertNotificationTypesServiceInterface,
    AlertNotificationExpirationServiceInterface {

    private Logger logger = Logger.getLogger(this.getClass());
    
    private AlertNotificationDAOInterface dao;
    private AlertNotificationHoldsDAOInterface holdDao;
    private AlertNotificationTypeDAOInterface typeDao;
    private AlertNotificationExpiryDAOInterface expiryDao;
    
    
    @Autowired
    public void setDao(AlertNotificationDAOInterface dao) {
        this.dao = dao;
    }

    @Autowired
    public void setHoldDao(AlertNotificationHoldsDAOInterface holddao) {
        this.holdDao = holddao;
    }
    
    @Autowired
    public void setTypeDao(AlertNotificationTypeDAOInterface typedao) {
        this.typeDao = typedao;
    }

    @Autowired
    public void setExpiryDao(AlertNotificationExpiryDAOInterface expirydao) {
        this.expiryDao = expirydao;
    }

    
    /** @see AlertNotificationRetrievalServiceInterface#create(AlertNotification)*/
    public long create(AlertNotification notification){
        return dao.create(notification);
    }

    public void delete(long id) {
        // rc is the count the DAO reports as deleted. Above 1 only logs a warning and the delete
        // stands; below 1 throws a RuntimeException, which marks the surrounding transaction for
        // rollback.
        int rc = dao.delete(id);
        if (rc > 1) {
            logger.warn(
                "Multiple alert notifications removed for single identifier '" + Long.toString(id) + "'.");
        }
        if (rc < 1) {
            throw new RuntimeException(
                "Unable to delete alert notification with identifier '" + Long.toString(id) + "'.");
        }
    }

    public void deleteByUser(String userid) {
        dao.deleteByUser(userid);
    }
    
    public void deleteByUserAndType(String userid, short type) {
        dao.deleteByUserAndType(userid, type);
    }

    /** @see AlertNotificationRetrievalServiceInterface#getNotifications(String)*/
    @Transactional(readOnly=true)
    public List<AlertNotification> getNotifications(String userid) {
        return dao.findByUser(userid);
    }
    /** @see AlertNotificationRetrievalServiceInterface#getNotifications(String, short)*/
    @Transactional(readOnly=true)
    public List<AlertNotification> getNotifications(String userid, short type) {
        return dao.findByUserAndType(userid, type);
    }

    /** @see AlertNotificationRetrievalServiceInterface#getById(long) */
    @Transactional(readOnly=true)
    public AlertNotification getById(long id) {
        return dao.getById(id);
    }

    /** @see AlertNotificationRetrievalServiceInterface#exists(long)*/
    @Transactional(readOnly=true)
    public boolean exists(long id) {
        return dao.exists(id);
    }

    /** @see AlertNotificationHoldServiceInterface#hasActiveHold(Alert, long)*/
    @Override
    @Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public boolean hasActiveHold(Alert alert, long interval){
        long alertId = alert.getId();
        NotificationHold hold = holdDao.getByAlertId(alertId);
        // With no stored hold for the alert, there is no active hold, whatever the interval.
        if (null == hold) {
            return false;
        }
        
        //User-defined hold interval overrides the default value.
        long userDefinedInterval = alert.getNotificationHoldInterval();
        // A positive per-alert interval replaces the caller's default; zero or a negative value
        // keeps the argument.
        if (userDefinedInterval > 0L) {
            interval = userDefinedInterval;
        }
        
        // The hold is active until its timestamp plus the interval, in milliseconds. For example,
        // a timestamp of 1000 with an interval of 600000 stays active while now is below 601000.
        // At or past that instant the hold is deleted and false is returned, so the next
        // activateHold starts a new window.
        long elapsed = hold.getTimestamp().getTime() + interval;
        long now = new Date().getTime();
        if (now < elapsed) {
            return true;
        }
        
        removeHold(hold.getAlertId());
        return false;
    }

    /**
     * This deletes by alert id, not hold id; hasActiveHold calls it when a hold has lapsed.
     */
    public void removeHold(long alertId) {
        holdDao.delete(alertId);
    }

    /** @see AlertNotificationHoldServiceInterface#activateHold(long) */
    @Override
    public long activateHold(long alertId) {
        // The window starts now, and hasActiveHold measures elapsed time from this timestamp.
        NotificationHold hold = new NotificationHold(alertId);
        hold.setTimestamp(new Date());
        return holdDao.create(hold);
    }

    /** @see AlertNotificationDeliveryServiceInterface#markAsRead(long)*/
    public void markAsRead(long id) {
        dao.setAsRead(id);
    }

    /** @see AlertNotificationDeliveryServiceInterface#markAsUnread(long)*/
    public void markAsUnread(long id) {
        dao.setAsUnread(id);
    }

    public void markAsReadByUser(String userid) {
        // The user's notifications are marked one by one through markAsRead, all within this
        // method's transaction; a user with no notifications causes no updates.
        List<AlertNotification> notifications = dao.findByUser(userid);
        for (AlertNotification notification: notifications) {
            this.markAsRead(notification.getId());
        }
    }

    /**
     * SUPPORTS joins the caller's transaction if there is one and otherwise runs without one,
     * overriding the class-level REQUIRED.
     */
    @Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public AlertNotificationType getAlertNotificationType(short id) {
        return typeDao.getById(id);
    }

    @Transactional(propagation=Propagation.SUPPORTS,readOnly=true)
    public List<AlertNotificationType> getAlertNotificationTypes() {
        return typeDao.getAll();
    }


    // AlertNotificationExpirationServiceInterface methods.
    
    /** @see AlertNotificationExpirationServiceInterface#addExpiringAlert(ExpiringAlert)*/
    @Override
    public long addExpiringAlert(ExpiringAlert alert) {        
        return expiryDao.create(alert);
    }
    
    /** @see AlertNotificationExpirationServiceInterface#remove(long)*/
    @Override
    public void remove(long id) {
        // Every handler calls this after it finishes with an alert; this deletion is what stops
        // the alert from being fetched as expired again.
        expiryDao.delete(id);
    }
    
    public List<ExpiringAlert> getExpiredAlerts() {
        return expiryDao.findExpired();
    }

    /** @see AlertNotificationExpirationServiceInterface#getExpiredAlertsByAction(String) */
    @Override
    public List<ExpiringAlert> getExpiredAlertsByAction(String action) {
        return expiryDao.findExpiredByAction(action);
    }
    
    /** @see AlertNotificationExpirationServiceInterface#getExpiredExecutableAlerts() */
    @Override
    public List<ExpiringAlert> getExpiredExecutableAlerts() {
        // This loads every expired alert and keeps only those whose action is non-null and is none
        // of the four actions that the digest, remove, reroute and resend handlers ask for by
        // name. For example, expired alerts with actions null, "_DIGEST_" and "X" yield only the
        // "X" alert. An empty store gives an empty list.
        List<ExpiringAlert> alerts = expiryDao.findExpired();
        ArrayList<ExpiringAlert> workflowAlerts = new ArrayList<ExpiringAlert>();

        String action;
        for (ExpiringAlert alert: alerts) {
            action = alert.getAction();
            if ((null != action) &&
                (! "_DIGEST_".equals(action)) &&
                (! "SAS_NOTIFICATION_EXPIRY_REMOVE".equals(action)) &&
                (! "SAS_NOTIFICATION_EXPIRY_REROUTE".equals(action)) &&
                (! "SAS_NOTIFICATION_EXPIRY_RESEND".equals(action))) {
                workflowAlerts.add(alert);
            }
        }
        
        return workflowAlerts;
    }
    
    /** @see AlertNotificationExpirationServiceInterface#addAlertAssociation(long, long)*/
    @Override
    public void addAlertAssociation(long notificationId, long alertId) {
        expiryDao.addAlertAssociation(notificationId, alertId);
    }
}

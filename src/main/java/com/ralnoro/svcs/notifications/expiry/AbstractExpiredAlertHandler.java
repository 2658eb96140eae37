package com.ralnoro.svcs.notifications.expiry;

import com.ralnoro.svcs.notifications.client.AlertNotificationExpirationServiceInterface;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * All handlers for expired alerts are responsible for responding to the
 * alert expiration with subclass-specific behavior.
 * 
 */
@Component
public abstract class AbstractExpiredAlertHandler {
    /**
     * Shared by every subclass; it is set only through the setter below, so a handler built
     * outside Spring has it null and fails on its first run.
     */
    protected AlertNotificationExpirationServiceInterface expiration;

    @Autowired
    public void setExpiration(AlertNotificationExpirationServiceInterface expiration) {
        this.expiration = expiration;
    }
    
    /**
     * Responds to the notification alert expirations that are handled by this
     * class. The alerts are removed after processing.
     */
    public abstract void handleExpiredAlerts();
}

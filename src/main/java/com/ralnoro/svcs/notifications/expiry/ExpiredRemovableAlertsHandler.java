/*
 * Every five minutes (fixedRate 300000 ms), this handler fetches the expired alerts whose action
 * is the remove marker and deletes each one without delivering anything. The expiration service
 * comes from the setter inherited from AbstractExpiredAlertHandler.
 */
package com.ralnoro.svcs.notifications.expiry;

import com.ralnoro.svcs.notifications.client.ExpiringAlert;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * {@code AbstractExpiredAlertHandler} that removes alerts
 * that are scheduled to be removed at expiration time.
 *  
 */
@Component
public class ExpiredRemovableAlertsHandler extends AbstractExpiredAlertHandler {
    private static final Logger logger =
        Logger.getLogger(ExpiredRemovableAlertsHandler.class);
    
    /**
     * Removes all "stale" alerts.
     */
    @Override
    @Scheduled(fixedRate=300000)
    public void handleExpiredAlerts() {
        logger.debug("Handling expired removable alerts...");
        List<ExpiringAlert> alerts = expiration.getExpiredAlertsByAction("SAS_NOTIFICATION_EXPIRY_REMOVE");
        for (ExpiringAlert alert: alerts) {
            logger.debug("Removing expired alert: " + alert);
            // Each alert is removed by its id, one call per alert; an empty result means nothing
            // is removed on this run.
            expiration.remove(alert.getId());
        }
    }
}

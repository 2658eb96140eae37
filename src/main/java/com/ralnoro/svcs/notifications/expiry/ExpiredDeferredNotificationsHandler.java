package com.ralnoro.svcs.notifications.expiry;

import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.integration.DeferredNotificationGateway;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Forwards alerts that expired, and were previously scheduled for delivery at a particular
 * time to an {@code DeferredNotificationGateway} that sends the message to the its intended recipient.
 * 
 */
@Component
public class ExpiredDeferredNotificationsHandler extends AbstractExpiredAlertHandler {
    private DeferredNotificationGateway deferredGateway;
    
    private static final Logger logger =
        Logger.getLogger(ExpiredDeferredNotificationsHandler.class);

    @Autowired
    public void setDeferredNotificationGateway(DeferredNotificationGateway deferredGateway) {
        this.deferredGateway = deferredGateway;
    }

    /**
     * Runs every 900000 ms (15 minutes). Each alert is removed only after the batch is sent, so a
     * gateway failure leaves the whole batch to be retried on a later run.
     */
    @Override
    @Scheduled(fixedRate=900000)
    public void handleExpiredAlerts() {
        logger.debug("Handling expired deferred notifications for email digests...");
        //Retrieve expiring alerts
        List<ExpiringAlert> alerts = expiration.getExpiredAlertsByAction("_DIGEST_");
        
        List<Object> deferred = new ArrayList<Object>();
        for (ExpiringAlert alert: alerts) {
            // The original event is forwarded as is, with no type check, unlike the other
            // handlers, which require a WorkflowMessage.
            deferred.add(alert.getOriginalEvent());
            logger.debug("Adding expired alert to email digest(s): " + alert);
        }
    
        //Send to gateway for network delivery
        if (! deferred.isEmpty()) {
            logger.debug("Sending " + deferred.size() + " deferred notification(s).");
            deferredGateway.sendDeferredNotifications(deferred);
            for (ExpiringAlert alert: alerts) {
                expiration.remove(alert.getId());
            }
        }
    }    
}

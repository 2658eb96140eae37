/*
 * Every five minutes (fixedRate 300000 ms), this handler takes the expired alerts marked for
 * rerouting. It passes each one's original WorkflowMessage to the rerouting gateway, then deletes
 * the alert from the expiration store.
 */
package com.ralnoro.svcs.notifications.expiry;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.integration.ReroutedNotificationGateway;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * {@code AbstractExpiredAlertHandler} that reroutes alert expirations
 * through the {@code ReroutedNotificationGateway}.
 *  
 */
@Component
public class ExpiredReroutableAlertsHandler extends AbstractExpiredAlertHandler {
    private ReroutedNotificationGateway gateway;
    private static final Logger logger =
        Logger.getLogger(ExpiredReroutableAlertsHandler.class);

    @Autowired
    public void setReroutedNotificationGateway(ReroutedNotificationGateway g) {
        gateway = g;
    }
    
    @Override
    @Scheduled(fixedRate=300000)
    public void handleExpiredAlerts() {
        logger.debug("Handling expired re-routable alerts...");
        List<ExpiringAlert> alerts = expiration.getExpiredAlertsByAction("SAS_NOTIFICATION_EXPIRY_REROUTE");
        Object message;
        for (ExpiringAlert alert: alerts) {
            message = alert.getOriginalEvent();
            // An alert whose original event is not a WorkflowMessage, null included, is skipped
            // and not removed, so it is fetched again on every later run.
            if (message instanceof WorkflowMessage) {
                logger.debug("Re-routing expired alert: " + alert);
                gateway.rerouteNotification((WorkflowMessage) message);
                // Removal happens only after the gateway call returns; if that call throws, the
                // run ends and this alert and every later one stay stored for the next run.
                expiration.remove(alert.getId());                
            }
        }        
    }
}

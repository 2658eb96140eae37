/*
 * Every five minutes (fixedRate 300000 ms), this handler takes the expired alerts marked for
 * resending. It passes each one's original WorkflowMessage to the resend gateway, then deletes the
 * alert from the expiration store.
 */
package com.ralnoro.svcs.notifications.expiry;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.integration.ResentNotificationGateway;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * {@code AbstractExpiredAlertHandler} that resends alert expirations
 * through the {@code ResentNotificationGateway}.
 *  
 */
@Component
public class ExpiredResendableAlertsHandler extends AbstractExpiredAlertHandler {
    private ResentNotificationGateway gateway;
    private static final Logger logger =
        Logger.getLogger(ExpiredResendableAlertsHandler.class);

    @Autowired
    public void setResentNotificationGateway(ResentNotificationGateway g) {
        gateway = g;
    }

    @Override
    @Scheduled(fixedRate=300000)
    public void handleExpiredAlerts() {
        logger.debug("Handling expired resendable alerts...");
        List<ExpiringAlert> alerts = expiration.getExpiredAlertsByAction("SAS_NOTIFICATION_EXPIRY_RESEND");
        Object message;
        for (ExpiringAlert alert: alerts) {
            message = alert.getOriginalEvent();
            // An alert whose original event is not a WorkflowMessage, null included, is skipped
            // and kept, so each later run fetches it again.
            if (message instanceof WorkflowMessage) {
                logger.debug("Re-sending expired alert: " + alert);
                gateway.resendNotification((WorkflowMessage) message);
                // The alert is deleted only after resendNotification returns; an exception there
                // stops the loop and leaves this alert and the rest for the next run.
                expiration.remove(alert.getId());
            }
        }
    }
}

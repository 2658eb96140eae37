package com.ralnoro.svcs.notifications.expiry;

import com.ralnoro.svcs.events.client.messages.NotificationVariable;
import com.ralnoro.svcs.events.workflow.WorkflowEvent;
import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.integration.WorkflowProcessExecutionGateway;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * {@code AbstractExpiredAlertHandler} that executes the workflow process associated with
 * an alert (as long as the alert's action is not one of those handled by the other
 * expired alert handlers).  Additional--this class is currently written to process the 
 * expiration as if it were created as a {@code WorkflowMessage}.
 * 
 */
@Component
public class ExpiredExecutableAlertsHandler extends AbstractExpiredAlertHandler {
    private WorkflowProcessExecutionGateway gateway;
    private static final Logger logger =
        Logger.getLogger(ExpiredExecutableAlertsHandler.class);
    private SecurityContext securityContext;
    
    @Autowired
    public void setSecurityContext(SecurityContext s) {
        securityContext = s;
    }
    
    @Autowired
    public void setWorkflowProcessExecutionGateway(WorkflowProcessExecutionGateway g) {
        gateway = g;
    }

    /**
     * Runs every 300000 ms (5 minutes) and picks up every expired alert whose action is not
     * digest, remove, reroute or resend.
     */
    @Override
    @Scheduled(fixedRate=300000)
    public void handleExpiredAlerts() {
        logger.debug("Handling expired alerts with an associated workflow process...");
        List<ExpiringAlert> alerts = expiration.getExpiredExecutableAlerts();

        // Installs the injected context on the scheduler thread so the gateway call runs with
        // those credentials; the finally block clears it so the thread does not keep it for the
        // next task.
        SecurityContextHolder.setContext(securityContext);
        try {
            Object message;
            for (ExpiringAlert alert: alerts) {
                message = alert.getOriginalEvent();
                // Alerts whose event is not a WorkflowMessage are skipped and not removed, so they
                // are returned again on every run.
                if (message instanceof WorkflowMessage) {
                    WorkflowMessage msg = (WorkflowMessage) message;
                
                    //Transform the attributes
                    HashMap<String,Object> workflowAttributes =
                        transformVariables(msg.getNotificationVariables());
                    // Put after the transformed variables, so these two keys override any
                    // notification variable of the same name.
                    workflowAttributes.put("_sas_wf_instance_title", msg.getDescription());
                    workflowAttributes.put("_sas_wf_label", msg.getActionOnExpiry());
                
                    //Create the message to pass to the gateway
                    WorkflowEvent workflowEvent = 
                        new WorkflowEvent(1, workflowAttributes);
            
                    logger.debug("Attempting to execute the workflow process for expired alert: " + alert);
                    //Send to gateway for workflow process execution
		            	gateway.startWorkflowProcess(workflowEvent);
		            	// Removed only after a normal return from the gateway; an exception stops
		            	// the loop and leaves this and later alerts for the next run.
		            	expiration.remove(alert.getId());
                }
            }
        } finally {
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Utility method to transform the {@code NotificationVariable} instances
     * received by the {@code WorkflowMessage} associated with the original alert
     * into attributes to be passed to the workflow process in the {@code WorkflowEvent}.
     * @param variables the {@code NotificationVariable} instances from the original
     * notification.
     * @returns a hashmap with name/value pairs mapped from the {@code NotificationVariable}
     * instances.
     */
    private HashMap<String,Object> transformVariables(List<NotificationVariable> variables) {
        HashMap<String,Object> attributes = new HashMap<String,Object>();
        
        // A repeated variable name keeps the last value.
        for (NotificationVariable variable: variables) {
            attributes.put(variable.getName(), variable.getValue());
        }
        
        return attributes;
    }
}

package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;

import org.springframework.integration.annotation.Transformer;

/**
*
*
* Remove and reset the alert date and action
*/
public class ExpiredAlertDateAndActionTransformer {
    
    /**
     * Reset the alert date and action
     * 
     * @param Workflow Message
     * @return updated Workflow Message
     */
    @Transformer
    public WorkflowMessage reroute (WorkflowMessage msg) {
        // Passes null through so the flow can drop empty messages.
        if ( null == msg ) {
            return null;
        }
        
        // Clearing both fields stops the message from expiring and rerouting again.
        msg.setActionOnExpiry(null);
        msg.setExpiration(null);
        return msg;
    }
}

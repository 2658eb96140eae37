package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.client.messages.InternalEvent;

import org.springframework.integration.annotation.Transformer;

/**
* Converts a Object to InternalEvent object
* used for alerts sent to other server components
*/
public class InternalEventTransformer {
    
    /**
     * Transforms an object to an InternalEvent object
     * 
     * @param Object to trasform
     * @return InternalEvent based on the message transformed
     */
    @Transformer
    public InternalEvent transform (Object msg) {
        // Any payload, including null, is wrapped without checks.
        return new InternalEvent(msg);
    }
}

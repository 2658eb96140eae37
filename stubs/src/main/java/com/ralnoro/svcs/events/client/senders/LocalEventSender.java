/*
 * Stand-in for the platform's local event sender: delivers each event sent to the listeners
 * registered in this application (the Spring application listeners of the event's type).
 */
package com.ralnoro.svcs.events.client.senders;

import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class LocalEventSender implements EventSenderInterface, ApplicationEventPublisherAware
{
    private ApplicationEventPublisher publisher;

    public void setApplicationEventPublisher(ApplicationEventPublisher publisher)
    {
        this.publisher = publisher;
    }

    public void send(ApplicationEvent event)
    {
        publisher.publishEvent(event);
    }
}

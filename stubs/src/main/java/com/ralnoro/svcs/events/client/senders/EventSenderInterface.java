/*
 * Stand-in for the platform event sender's client interface: sends an event to its listeners.
 */
package com.ralnoro.svcs.events.client.senders;

import org.springframework.context.ApplicationEvent;

public interface EventSenderInterface
{
    void send(ApplicationEvent event);
}

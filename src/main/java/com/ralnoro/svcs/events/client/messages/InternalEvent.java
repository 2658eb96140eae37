package com.ralnoro.svcs.events.client.messages;

import java.io.Serializable;

/**
 * Envelope of an event sent to other server components.
 */
public class InternalEvent implements Serializable {
	/**
	 * Serializing the envelope also serializes this event, which must then be Serializable too.
	 */
	private static final long serialVersionUID = 1L;

	private Object event;

	public InternalEvent(Object event) {
		this.event = event;
	}

	public Object getEvent() {
		return event;
	}
}

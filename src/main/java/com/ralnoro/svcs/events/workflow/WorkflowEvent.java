package com.ralnoro.svcs.events.workflow;

import java.io.Serializable;
import java.util.Map;

/**
 * Asks the workflow engine to start a process: the event type and the process attributes.
 */
public class WorkflowEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private int eventType;
	/**
	 * Stored as given, not copied, so later changes to the caller's map show through
	 * getAttributes.
	 */
	private Map<String, Object> attributes;

	public WorkflowEvent(int eventType, Map<String, Object> attributes) {
		this.eventType = eventType;
		this.attributes = attributes;
	}

	public int getEventType() {
		return eventType;
	}
	public Map<String, Object> getAttributes() {
		return attributes;
	}
}

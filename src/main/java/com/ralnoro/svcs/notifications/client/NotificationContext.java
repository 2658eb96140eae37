/*
 * Holds the per-event data of a notification as a serializable bean: the event name, an optional
 * custom template, a numeric type and three target strings. Each field is read and written only
 * through its plain getter and setter, with no checks, so null and any short value are kept as
 * given.
 */
package com.ralnoro.svcs.notifications.client;

import java.io.Serializable;

/**
 * What a notification is about: the event, its template and the target it points the user to.
 * Shared by every recipient of one event.
 */
public class NotificationContext implements Serializable {
	private static final long serialVersionUID = 1L;

	private String eventName;
	private String customTemplate;
	private short notificationType;
	private String targetDirective;
	private String targetDesc;
	private String targetParms;

	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	public String getCustomTemplate() {
		return customTemplate;
	}
	public void setCustomTemplate(String customTemplate) {
		this.customTemplate = customTemplate;
	}
	public short getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(short notificationType) {
		this.notificationType = notificationType;
	}
	public String getTargetDirective() {
		return targetDirective;
	}
	public void setTargetDirective(String targetDirective) {
		this.targetDirective = targetDirective;
	}
	public String getTargetDesc() {
		return targetDesc;
	}
	public void setTargetDesc(String targetDesc) {
		this.targetDesc = targetDesc;
	}
	public String getTargetParms() {
		return targetParms;
	}
	public void setTargetParms(String targetParms) {
		this.targetParms = targetParms;
	}

	@Override
	public String toString() {
		// Only the event name and type go into the text, so two contexts that differ only in
		// template or target print the same.
		return "NotificationContext[event=" + eventName + ", type=" + notificationType + "]";
	}
}

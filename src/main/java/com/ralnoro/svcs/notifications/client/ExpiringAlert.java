/*
 * Serializable bean for an alert that expires: an id, an expiration date, a notification type, the
 * action name and the event the alert came from.
 */
package com.ralnoro.svcs.notifications.client;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert with an expiration date and the action taken when it expires; the original event is
 * kept so the action can replay it.
 */
public class ExpiringAlert implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id;
	private Date expirationDate;
	private int notificationType;
	private String action;
	/**
	 * Typed as Object, so any event can be stored; serializing an ExpiringAlert fails with
	 * NotSerializableException when this event is not serializable.
	 */
	private Object originalEvent;

	/**
	 * The no-argument constructor leaves id and notificationType at 0 and the other fields null,
	 * to be filled in through the setters.
	 */
	public ExpiringAlert() {
	}

	/**
	 * Sets every field except id, which stays 0 until setId is called.
	 */
	public ExpiringAlert(Date expirationDate, int notificationType, String action, Object originalEvent) {
		this.expirationDate = expirationDate;
		this.notificationType = notificationType;
		this.action = action;
		this.originalEvent = originalEvent;
	}

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public Date getExpirationDate() {
		return expirationDate;
	}
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}
	public int getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public Object getOriginalEvent() {
		return originalEvent;
	}
	public void setOriginalEvent(Object originalEvent) {
		this.originalEvent = originalEvent;
	}

	@Override
	public String toString() {
		// Shows only the id, action and expiration date; the notification type and original event
		// are left out.
		return "ExpiringAlert[id=" + id + ", action=" + action + ", expires=" + expirationDate + "]";
	}
}

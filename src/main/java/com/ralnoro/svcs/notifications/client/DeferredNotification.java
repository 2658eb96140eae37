/*
 * Serializable holder filled once through its constructor with the recipient, the notification
 * context and a timestamp; it has getters only and no setters.
 */
package com.ralnoro.svcs.notifications.client;

import java.io.Serializable;
import java.util.Date;

/**
 * A notification kept back for the recipient's next email digest.
 */
public class DeferredNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	private NotificationRecipient recipient;
	private NotificationContext context;
	/**
	 * The constructor makes no null checks, so any of the three fields may be null.
	 */
	private Date timestamp;

	public DeferredNotification(NotificationRecipient recipient, NotificationContext context, Date timestamp) {
		this.recipient = recipient;
		this.context = context;
		this.timestamp = timestamp;
	}

	public NotificationRecipient getRecipient() {
		return recipient;
	}
	public NotificationContext getContext() {
		return context;
	}
	public Date getTimestamp() {
		return timestamp;
	}
}

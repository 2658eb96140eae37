package com.ralnoro.svcs.notifications.client;

import java.io.Serializable;
import java.util.Date;

/**
 * A pause on end-user notification of one alert, started at the timestamp.
 */
public class NotificationHold implements Serializable {
	private static final long serialVersionUID = 1L;

	private long alertId;
	/**
	 * Null until set; the constructor records only the alert id.
	 */
	private Date timestamp;

	public NotificationHold(long alertId) {
		this.alertId = alertId;
	}

	public long getAlertId() {
		return alertId;
	}
	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}
}

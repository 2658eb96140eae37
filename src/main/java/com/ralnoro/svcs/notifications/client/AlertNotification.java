/*
 * Serializable bean for one alert notification held for a user: the recipient, its type and
 * delivery type codes, the event and names it came from, the target to open, its creation date and
 * a read flag. It has only getters and setters, and no field is checked.
 */
package com.ralnoro.svcs.notifications.client;

import java.io.Serializable;
import java.util.Date;

/**
 * An alert notification posted to a user's inbox (the portlet delivery).
 */
public class AlertNotification implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * A primitive long that reads 0 until set.
	 */
	private long id;
	private String recipient;
	/**
	 * type and deliveryType are short codes; AlertNotificationType also uses a short for its id.
	 */
	private short type;
	private short deliveryType;
	private String eventName;
	private String name;
	private String description;
	/**
	 * A primitive long, so a notification whose source alert was never set reads 0.
	 */
	private long sourceAlertId;
	/**
	 * The target is split into a URL, a directive and a parameter string, each set on its own.
	 */
	private String targetUrl;
	private String targetDirective;
	private String targetParms;
	private Date createdOn;
	/**
	 * False on a new object until setRead(true) is called.
	 */
	private boolean read;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getRecipient() {
		return recipient;
	}
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}
	public short getType() {
		return type;
	}
	public void setType(short type) {
		this.type = type;
	}
	public short getDeliveryType() {
		return deliveryType;
	}
	public void setDeliveryType(short deliveryType) {
		this.deliveryType = deliveryType;
	}
	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public long getSourceAlertId() {
		return sourceAlertId;
	}
	public void setSourceAlertId(long sourceAlertId) {
		this.sourceAlertId = sourceAlertId;
	}
	public String getTargetUrl() {
		return targetUrl;
	}
	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}
	public String getTargetDirective() {
		return targetDirective;
	}
	public void setTargetDirective(String targetDirective) {
		this.targetDirective = targetDirective;
	}
	public String getTargetParms() {
		return targetParms;
	}
	public void setTargetParms(String targetParms) {
		this.targetParms = targetParms;
	}
	public Date getCreatedOn() {
		return createdOn;
	}
	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}
	public boolean isRead() {
		return read;
	}
	public void setRead(boolean read) {
		this.read = read;
	}
}

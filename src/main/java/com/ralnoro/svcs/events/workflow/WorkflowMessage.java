/*
 * Serializable bean that a workflow fills in to request a notification: event name, template,
 * notification type, directive, description, HTTP parameters, expiration and expiry action, plus
 * the variables, recipients and groups to notify normally and on expiry. It has only getters and
 * setters. The notification variables list starts empty, while every other list and object field
 * starts null, so readers must null-check recipients, groups and their expiry counterparts.
 */
package com.ralnoro.svcs.events.workflow;

import com.ralnoro.svcs.events.client.messages.NotificationVariable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * A notification request from a workflow: the event, its template and type, the target, the
 * recipients and groups, and what happens when it expires (the expiry action and the expiry
 * recipients and groups).
 */
public class WorkflowMessage implements Serializable {
	private static final long serialVersionUID = 1L;

	private String eventName;
	private String notificationTemplate;
	/**
	 * A primitive int, so an unset type reads 0.
	 */
	private int notificationType;
	private String directive;
	private String description;
	/**
	 * Null until set; Properties.getProperty returns only String values.
	 */
	private Properties httpParameters;
	/**
	 * The expiry fields (expiration, actionOnExpiry and the two expiry lists) have independent
	 * setters, and nothing here requires them to be set together.
	 */
	private Date expiration;
	private String actionOnExpiry;
	/**
	 * The only field given a starting value: a fresh empty list per instance, so callers can add
	 * variables straight away; the setter replaces the list, and passing null makes this field
	 * null like the others.
	 */
	private List<NotificationVariable> notificationVariables = new ArrayList<NotificationVariable>();
	/**
	 * Single users and groups are kept in separate lists: a recipient carries a userid, a group
	 * carries a group name, and each has its own addressee type and variables.
	 */
	private List<WorkflowNotificationRecipient> recipients;
	private List<WorkflowNotificationGroup> groups;
	/**
	 * The users and groups notified when the message expires, kept apart from the normal
	 * recipients and groups.
	 */
	private List<WorkflowNotificationRecipient> expiryRecipients;
	private List<WorkflowNotificationGroup> expiryRecipientGroups;

	public String getEventName() {
		return eventName;
	}
	public void setEventName(String eventName) {
		this.eventName = eventName;
	}
	public String getNotificationTemplate() {
		return notificationTemplate;
	}
	public void setNotificationTemplate(String notificationTemplate) {
		this.notificationTemplate = notificationTemplate;
	}
	public int getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(int notificationType) {
		this.notificationType = notificationType;
	}
	public String getDirective() {
		return directive;
	}
	public void setDirective(String directive) {
		this.directive = directive;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Properties getHttpParameters() {
		return httpParameters;
	}
	public void setHttpParameters(Properties httpParameters) {
		this.httpParameters = httpParameters;
	}
	public Date getExpiration() {
		return expiration;
	}
	public void setExpiration(Date expiration) {
		this.expiration = expiration;
	}
	public String getActionOnExpiry() {
		return actionOnExpiry;
	}
	public void setActionOnExpiry(String actionOnExpiry) {
		this.actionOnExpiry = actionOnExpiry;
	}
	/**
	 * Returns the stored list itself, so adding to it changes this message.
	 */
	public List<NotificationVariable> getNotificationVariables() {
		return notificationVariables;
	}
	public void setNotificationVariables(List<NotificationVariable> notificationVariables) {
		this.notificationVariables = notificationVariables;
	}
	public List<WorkflowNotificationRecipient> getRecipients() {
		return recipients;
	}
	public void setRecipients(List<WorkflowNotificationRecipient> recipients) {
		this.recipients = recipients;
	}
	public List<WorkflowNotificationGroup> getGroups() {
		return groups;
	}
	public void setGroups(List<WorkflowNotificationGroup> groups) {
		this.groups = groups;
	}
	public List<WorkflowNotificationRecipient> getExpiryRecipients() {
		return expiryRecipients;
	}
	public void setExpiryRecipients(List<WorkflowNotificationRecipient> expiryRecipients) {
		this.expiryRecipients = expiryRecipients;
	}
	public List<WorkflowNotificationGroup> getExpiryRecipientGroups() {
		return expiryRecipientGroups;
	}
	public void setExpiryRecipientGroups(List<WorkflowNotificationGroup> expiryRecipientGroups) {
		this.expiryRecipientGroups = expiryRecipientGroups;
	}
}

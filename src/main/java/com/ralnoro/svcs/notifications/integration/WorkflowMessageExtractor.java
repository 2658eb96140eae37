/*
 * Pulls notification data out of a WorkflowMessage. It builds a NotificationContext holding the
 * event name, template, type, target directive, description and parameter string. It also returns
 * the raw notification type and, for messages with an expiration date, the id of a newly
 * registered ExpiringAlert. Expiration ids come from the expiration service and are -1 when no
 * date is set.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;
import com.ralnoro.svcs.notifications.client.AlertNotificationExpirationServiceInterface;
import com.ralnoro.svcs.notifications.client.ExpiringAlert;
import com.ralnoro.svcs.notifications.client.NotificationContext;
import com.ralnoro.svcs.notifications.listeners.EventMessageHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public class WorkflowMessageExtractor {

	AlertNotificationExpirationServiceInterface expiration;

	@Autowired
	public void setExpiration(AlertNotificationExpirationServiceInterface expiration) {
		this.expiration = expiration;
	}

	public NotificationContext extractNotificationContext(WorkflowMessage message) {
		NotificationContext context = new NotificationContext();

		context.setEventName(message.getEventName());
		context.setCustomTemplate(message.getNotificationTemplate());
		// The int type is narrowed to short; values outside the short range wrap instead of
		// failing.
		context.setNotificationType(Integer.valueOf(message.getNotificationType()).shortValue());
		context.setTargetDirective(message.getDirective());
		context.setTargetDesc(message.getDescription());
		// The message's HTTP parameters become one parameter string, the form
		// NotificationDataTransformer later localizes and joins with recipient parameters.
		String parms = EventMessageHelper.propertiesToParameterString(message.getHttpParameters());
		context.setTargetParms(parms);

		return context;
	}

	public int extractNotificationType(WorkflowMessage message) {
		return message.getNotificationType();
	}

	public long extractNotificationExpirationId(WorkflowMessage message) {
		Date expirationDate = message.getExpiration();
		// Each call with a date registers a new ExpiringAlert; the -1 result is skipped by
		// NotificationExpirationUpdater, which acts only on ids above zero.
		if (null != expirationDate) {
			ExpiringAlert a = new ExpiringAlert();
			a.setAction(message.getActionOnExpiry());
			a.setExpirationDate(expirationDate);
			a.setNotificationType(message.getNotificationType());
			a.setOriginalEvent(message);
			return this.expiration.addExpiringAlert(a);
		}
		return -1;
	}

}

/*
 * Redirects a workflow message to its expiry recipients and expiry groups, changing and returning
 * the same object; a null message comes back as null.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;

import org.springframework.integration.annotation.Transformer;

public class RerouteExpiredAlertTransformer {

	@Transformer
	public WorkflowMessage reroute(WorkflowMessage message) {
		if (null == message) {
			return null;
		}
		message.setRecipients(message.getExpiryRecipients());
		message.setGroups(message.getExpiryRecipientGroups());
		return message;
	}
}

/*
 * Messaging gateway for resending: the WorkflowMessage passed in enters the flow, and no reply is
 * returned.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;

import org.springframework.integration.annotation.Gateway;

public interface ResentNotificationGateway {
	@Gateway
	void resendNotification(WorkflowMessage message);
}

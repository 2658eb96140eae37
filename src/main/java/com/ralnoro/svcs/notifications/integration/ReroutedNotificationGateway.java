/*
 * Messaging gateway whose void method sends a WorkflowMessage into the flow and returns no reply.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.workflow.WorkflowMessage;

import org.springframework.integration.annotation.Gateway;

public interface ReroutedNotificationGateway {
	@Gateway
	void rerouteNotification(WorkflowMessage message);
}

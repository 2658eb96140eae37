/*
 * Messaging gateway that hands a WorkflowEvent to the flow through startWorkflowProcess; no reply
 * is returned.
 */
package com.ralnoro.svcs.notifications.integration;

import com.ralnoro.svcs.events.workflow.WorkflowEvent;

import org.springframework.integration.annotation.Gateway;

public interface WorkflowProcessExecutionGateway {
	@Gateway
	void startWorkflowProcess(WorkflowEvent processEvent);
}

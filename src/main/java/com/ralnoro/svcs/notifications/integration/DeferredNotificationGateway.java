package com.ralnoro.svcs.notifications.integration;

import java.util.List;

import org.springframework.integration.annotation.Gateway;

/**
 * Messaging entry point for sending expired deferred notifications as email digests.
 */
public interface DeferredNotificationGateway {
	/**
	 * Sends the whole batch in one call; alerts are removed only after it returns.
	 */
	@Gateway
	void sendDeferredNotifications(List<Object> notifications);
}

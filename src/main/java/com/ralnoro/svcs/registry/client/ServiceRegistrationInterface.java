package com.ralnoro.svcs.registry.client;

import com.ralnoro.svcs.authentication.client.SecurityContext;

/**
 * Adds services to the registry and removes them. A service is known by its name and its
 * application's name.
 */
public interface ServiceRegistrationInterface {

	public void register(RegisteredService service);

	/**
	 * A service name is unique only within its application, so these forms name the application
	 * explicitly.
	 */
	public void register(RegisteredService service, String applicationName);

	@Deprecated
	public void register(SecurityContext context, RegisteredService service, String applicationName);

	public void unregister(RegisteredService service);

	public void unregister(RegisteredService service, String applicationName);
}

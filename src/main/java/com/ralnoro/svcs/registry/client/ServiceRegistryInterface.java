package com.ralnoro.svcs.registry.client;

import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.util.List;
import java.util.Map;

/**
 * Looks up registered services. Listings are keyed by service interface; secured services are
 * only given to authenticated callers.
 */
public interface ServiceRegistryInterface {

	public void reload();

	/**
	 * The result is keyed by service interface, so two services sharing an interface cannot both
	 * appear.
	 */
	public Map<String, RegisteredService> getAllServices();

	public Map<String, RegisteredService> getServices(String keyword);

	/**
	 * A service is listed only when none of the filters returns true for it.
	 */
	public Map<String, RegisteredService> getServices(List<ServiceFilterInterface> filters);

	/** A JAVA service of that name, else a SOAP one; null when there is none. */
	public RegisteredService getService(String serviceName);

	/**
	 * Every part of the parameters left unset matches anything.
	 */
	public RegisteredService getService(ServiceParameters parameters);

	public RegisteredService getServiceByInterface(String className);

	@Deprecated
	public Map<String, RegisteredService> getAllServices(SecurityContext context);

	@Deprecated
	public Map<String, RegisteredService> getServices(SecurityContext context, String keyword);

	@Deprecated
	public Map<String, RegisteredService> getServices(SecurityContext context, List<ServiceFilterInterface> filters);

	@Deprecated
	public RegisteredService getService(SecurityContext context, String serviceName);

	@Deprecated
	public RegisteredService getService(SecurityContext context, ServiceParameters parameters);

	@Deprecated
	public RegisteredService getServiceByInterface(SecurityContext context, String className);
}

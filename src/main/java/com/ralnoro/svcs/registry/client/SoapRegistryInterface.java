/*
 * Declares SOAP-only lookups in the same shapes as the general registry: a map of all SOAP
 * services, a map narrowed by ServiceFilterInterface entries, and single lookups by name or by
 * ServiceParameters. Each lookup also has a deprecated form that takes a SecurityContext first.
 */
package com.ralnoro.svcs.registry.client;

import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.util.List;
import java.util.Map;

/**
 * Looks up the registered SOAP services.
 */
public interface SoapRegistryInterface {

	public Map<String, RegisteredService> getSoapServices();

	public Map<String, RegisteredService> getSoapServices(List<ServiceFilterInterface> filters);

	public RegisteredService getSoapService(String serviceName);

	public RegisteredService getSoapService(ServiceParameters parameters);

	@Deprecated
	public Map<String, RegisteredService> getSoapServices(SecurityContext context);

	@Deprecated
	public Map<String, RegisteredService> getSoapServices(SecurityContext context, List<ServiceFilterInterface> filters);

	@Deprecated
	public RegisteredService getSoapService(SecurityContext context, String serviceName);

	@Deprecated
	public RegisteredService getSoapService(SecurityContext context, ServiceParameters parameters);
}

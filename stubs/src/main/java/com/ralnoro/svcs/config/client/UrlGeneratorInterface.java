/*
 * Stand-in for the platform's configuration service client: builds the URL of an application's
 * component. UrlGenerator beside it is the implementation.
 */
package com.ralnoro.svcs.config.client;

public interface UrlGeneratorInterface {

	/**
	 * @param application the configured application, e.g. "Logon Manager 9.4"
	 * @param component the component (page) of the application, e.g. "Director"
	 * @param parameters query parameters "a=1&b=2", appended as they are
	 */
	public String generateUrl(String application, String component, String parameters);
}

/*
 * Stand-in for the platform's URL generator: http://<host>:<port>/<ContextRoot>/<component>?<parameters>,
 * host and port from the system properties sas.midtier.host and sas.midtier.port (127.0.0.1:8080
 * when unset), ContextRoot from the application's settings in the configuration service.
 */
package com.ralnoro.svcs.config.client;

public class UrlGenerator implements UrlGeneratorInterface {

	private ConfigurationServiceInterface configurationService;

	public void setConfigurationService(ConfigurationServiceInterface configurationService) {
		this.configurationService = configurationService;
	}

	@Override
	public String generateUrl(String application, String component, String parameters) {
		StringBuilder url = new StringBuilder("http://");
		url.append(System.getProperty("sas.midtier.host", "127.0.0.1")).append(':');
		url.append(System.getProperty("sas.midtier.port", "8080")).append('/');
		String contextRoot = configurationService.getSettings(application).getProperty("ContextRoot");
		if (null != contextRoot && contextRoot.length() > 0) {
			url.append(contextRoot).append('/');
		}
		url.append(component);
		if (null != parameters && parameters.length() > 0) {
			url.append('?').append(parameters);
		}
		return url.toString();
	}
}

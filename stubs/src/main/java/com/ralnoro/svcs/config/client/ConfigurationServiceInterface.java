/*
 * Stand-in for the platform's configuration service client: the calls the services make on it.
 * ConfigurationService beside it keeps the components in memory.
 */
package com.ralnoro.svcs.config.client;

import java.util.List;
import java.util.Properties;

public interface ConfigurationServiceInterface {

	/** The settings of the component with this name; empty when there is none. */
	public Properties getSettings(String componentName);

	/** Every component with this name, whatever its parent. */
	public List<Service> getServices(String name);

	public void createComponent(Service service) throws UpdateException;
}

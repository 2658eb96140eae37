/*
 * Stand-in for the platform's configuration service (a server that can't be had here): keeps its
 * components in memory. Components start from the settings files found at settingsLocations
 * (Properties, keys "<component name>/<setting>", e.g. "SAS\ Application\ Infrastructure/Email.DefaultFrom").
 */
package com.ralnoro.svcs.config.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.core.io.Resource;

public class ConfigurationService implements ConfigurationServiceInterface {

	private final List<Service> components = new ArrayList<Service>();

	/** Reads the settings files; a component named in them is created on first mention. */
	public void setSettingsLocations(Resource[] locations) throws IOException {
		for (Resource location : locations) {
			Properties file = new Properties();
			InputStream in = location.getInputStream();
			try {
				file.load(in);
			} finally {
				in.close();
			}
			for (String key : file.stringPropertyNames()) {
				int slash = key.indexOf('/');
				if (slash < 1) {
					throw new IllegalArgumentException("Setting '" + key + "' in " + location + " names no component");
				}
				String name = key.substring(0, slash);
				Service component = find(name);
				if (null == component) {
					component = new Service();
					component.setName(name);
					components.add(component);
				}
				component.getSettings().setProperty(key.substring(slash + 1), file.getProperty(key));
			}
		}
	}

	private synchronized Service find(String name) {
		for (Service component : components) {
			if (name.equals(component.getName())) {
				return component;
			}
		}
		return null;
	}

	@Override
	public Properties getSettings(String componentName) {
		Properties settings = new Properties();
		Service component = find(componentName);
		if (null != component && null != component.getSettings()) {
			settings.putAll(component.getSettings());
		}
		return settings;
	}

	@Override
	public synchronized List<Service> getServices(String name) {
		List<Service> matches = new ArrayList<Service>();
		for (Service component : components) {
			if (name.equals(component.getName())) {
				matches.add(component);
			}
		}
		return matches;
	}

	@Override
	public synchronized void createComponent(Service service) throws UpdateException {
		for (Service component : getServices(service.getName())) {
			String parent = component.getParent();
			if (null == parent ? null == service.getParent() : parent.equals(service.getParent())) {
				throw new UpdateException("Component '" + service.getName() + "' of '" + parent + "' exists already");
			}
		}
		components.add(service);
	}
}

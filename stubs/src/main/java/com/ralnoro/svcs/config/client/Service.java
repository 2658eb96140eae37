/*
 * Stand-in for the platform's configuration service client: a configured component
 * (name, parent application, provider and its settings).
 */
package com.ralnoro.svcs.config.client;

import java.io.Serializable;
import java.util.Properties;

public class Service implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String parent;
	private String provider;
	private Properties settings = new Properties();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public Properties getSettings() {
		return settings;
	}

	public void setSettings(Properties settings) {
		this.settings = settings;
	}
}

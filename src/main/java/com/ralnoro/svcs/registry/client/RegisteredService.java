/*
 * Describes one registry entry as a serializable bean: name, URL, application, interface,
 * namespace, call type, security and generated flags, a three-part version, and lists of
 * dependencies, keywords and properties. The no-argument constructor leaves the type JAVA and
 * every other field empty, false or zero. The two lists and the Properties start empty, and their
 * getters hand back the held objects, so a caller's changes to them reach the entry.
 */
package com.ralnoro.svcs.registry.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A service entry of the registry: where it is, what it implements, its version, keywords,
 * the services it depends on and its properties.
 */
public class RegisteredService implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String url;
	private String applicationName;
	private String serviceInterface;
	private String serviceNamespace;
	/**
	 * Defaults to JAVA, so an entry made with the no-argument constructor reports isSoapEnabled
	 * false.
	 */
	private ServiceType serviceType = ServiceType.JAVA;
	private boolean secured;
	private boolean generated;
	private boolean optionsEnabled;
	private int majorVersion;
	private int minorVersion;
	private int microVersion;
	private List<String> dependencies = new ArrayList<String>();
	private List<String> keywords = new ArrayList<String>();
	private Properties properties = new Properties();

	public RegisteredService() {
	}

	/**
	 * Sets every field except id, namespace, the options flag, dependencies, keywords and
	 * properties; a null serviceType replaces the JAVA default with null.
	 */
	public RegisteredService(String name, String url, String serviceInterface, ServiceType serviceType, boolean secured,
			boolean generated, int majorVersion, int minorVersion, int microVersion, String applicationName) {
		this.name = name;
		this.url = url;
		this.serviceInterface = serviceInterface;
		this.serviceType = serviceType;
		this.secured = secured;
		this.generated = generated;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.microVersion = microVersion;
		this.applicationName = applicationName;
	}

	/**
	 * Maps the soapEnabled flag to SOAP or JAVA, so this form can't make REST, XML or JSON
	 * entries; the version numbers stay 0 and the application name stays null.
	 */
	public RegisteredService(String name, String url, String serviceInterface, boolean secured, boolean soapEnabled,
			boolean generated) {
		this.name = name;
		this.url = url;
		this.serviceInterface = serviceInterface;
		this.secured = secured;
		this.serviceType = soapEnabled ? ServiceType.SOAP : ServiceType.JAVA;
		this.generated = generated;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(String serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public String getServiceNamespace() {
		return serviceNamespace;
	}

	public void setServiceNamespace(String serviceNamespace) {
		this.serviceNamespace = serviceNamespace;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	/**
	 * True only for the SOAP type; JAVA, REST, XML, JSON or a null type all give false.
	 */
	public boolean isSoapEnabled() {
		return ServiceType.SOAP == serviceType;
	}

	public boolean isSecured() {
		return secured;
	}

	public void setSecured(boolean secured) {
		this.secured = secured;
	}

	public boolean isGenerated() {
		return generated;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}

	public boolean isOptionsEnabled() {
		return optionsEnabled;
	}

	public void setOptionsEnabled(boolean optionsEnabled) {
		this.optionsEnabled = optionsEnabled;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	public int getMicroVersion() {
		return microVersion;
	}

	public void setMicroVersion(int microVersion) {
		this.microVersion = microVersion;
	}

	public List<String> getDependencies() {
		return dependencies;
	}

	/**
	 * Appends without checking for duplicates, so the same name can appear more than once in
	 * getDependencies.
	 */
	public void addDependent(String dependent) {
		dependencies.add(dependent);
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	/**
	 * Exact, case-sensitive match through List.contains; a null keyword matches only a null entry.
	 */
	public boolean hasKeyword(String keyword) {
		return keywords.contains(keyword);
	}

	public Properties getProperties() {
		return properties;
	}

	public String getProperty(String name) {
		return properties.getProperty(name);
	}

	/** A property without a value is not kept. */
	public void addProperty(String name, String value) {
		// Needed because Properties rejects null values with a NullPointerException; a null value
		// also leaves any earlier value for the name in place.
		if (null != value) {
			properties.setProperty(name, value);
		}
	}
}

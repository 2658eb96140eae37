/*
 * Holds the criteria of a registry lookup as a serializable bean: name, interface, call type, a
 * three-part version with a precision, and keywords. The version numbers start at -1 and the
 * precision at EXACT. The interface can be set only through the one-argument constructor, because
 * there is no setter for it.
 */
package com.ralnoro.svcs.registry.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a service lookup asks for. Every part left unset (null, or -1 for a version number)
 * matches anything.
 */
public class ServiceParameters implements Serializable {

	private static final long serialVersionUID = 1L;

	/** How the requested version compares with the registered one. */
	public enum VersionPrecision {
		/**
		 * Only names the two choices; nothing in this class compares versions.
		 */
		EXACT, AT_LEAST
	}

	private String name;
	private String serviceInterface;
	private ServiceType serviceType;
	/**
	 * -1 is the unset value, so 0 is a real version number that must match.
	 */
	private int majorVersion = -1;
	private int minorVersion = -1;
	private int microVersion = -1;
	private VersionPrecision versionPrecision = VersionPrecision.EXACT;
	private List<String> keywords = new ArrayList<String>();

	public ServiceParameters() {
	}

	public ServiceParameters(String serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public ServiceParameters(String name, ServiceType serviceType) {
		this.name = name;
		this.serviceType = serviceType;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getInterface() {
		return serviceInterface;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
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

	public VersionPrecision getVersionPrecision() {
		return versionPrecision;
	}

	public void setVersionPrecision(VersionPrecision versionPrecision) {
		this.versionPrecision = versionPrecision;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	/**
	 * Keeps the given list itself, not a copy; passing null here makes a later addKeyword throw a
	 * NullPointerException.
	 */
	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public void addKeyword(String keyword) {
		keywords.add(keyword);
	}

	@Override
	public String toString() {
		// Unset version parts print as -1; for example, a fresh object shows "version=-1.-1.-1
		// EXACT".
		return "ServiceParameters[name=" + name + ", interface=" + serviceInterface + ", type=" + serviceType
				+ ", version=" + majorVersion + "." + minorVersion + "." + microVersion + " " + versionPrecision
				+ ", keywords=" + keywords + "]";
	}
}

package com.ralnoro.svcs.registry.client;

/**
 * How a registered service is called. The path is the segment a service of this type is published
 * under below its application's base URL.
 */
public enum ServiceType {

	/**
	 * The constant name is what JdbcRegistryDAO writes to SERVICE_TYPE and matches without case.
	 * Renaming a constant breaks rows already stored.
	 */
	JAVA("remote"), SOAP("services"), REST("rest"), XML("xml"), JSON("json");

	private final String path;

	private ServiceType(String path) {
		this.path = path;
	}

	public String toPath() {
		return path;
	}
}

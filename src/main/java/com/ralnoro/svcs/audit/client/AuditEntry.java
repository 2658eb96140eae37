package com.ralnoro.svcs.audit.client;

/**
 * A named value recorded with an {@link Audit}.
 */
public class AuditEntry {
	private final String name;
	private final String value;

	/**
	 * Both values are fixed here; there are no setters.
	 */
	public AuditEntry(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

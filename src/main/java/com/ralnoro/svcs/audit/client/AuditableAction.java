package com.ralnoro.svcs.audit.client;

/**
 * Actions an {@link Audit} records.
 */
public enum AuditableAction {
	/**
	 * Audit keeps its action type as a String, not as this enum.
	 */
	LOGIN, LOGOUT
}

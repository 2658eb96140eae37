package com.ralnoro.svcs.backup.dao;

/**
 * The operating system family of a node, from the machine type of its configuration.
 */
public class OSUtils {

	/**
	 * "Windows" for a Windows machine type (e.g. "wx6", "Windows"), else "Unix".
	 */
	public static String getOSFamily(String osType) {
		// Null is treated as an empty type, so it yields "Unix"; the "w" test ignores case.
		String type = osType == null ? "" : osType.toLowerCase();
		return type.startsWith("w") ? "Windows" : "Unix";
	}
}

package com.ralnoro.svcs.backup.server.util;

/**
 * Tells which operating system the backup server runs on.
 */
public class OSUtils
{
	/** Value of getOS() on AIX. */
	public static final int AIX = 5;

	/**
	 * Returns the name of the operating system family as one of the names of
	 * ConfigurationHelper.OS_FAMILY; the names are string constants, so callers may compare them by
	 * reference.
	 */
	public static String getOS_Family()
	{
		// A missing os.name becomes the empty string, which falls through to "Undefined";
		// lower-casing makes every test below case-insensitive.
		String os = System.getProperty("os.name", "").toLowerCase();
		if (os.startsWith("windows"))
			return "Windows";
		if (os.startsWith("z/os"))
			return "ZOS";
		if (os.startsWith("openvms"))
			return "VMS";
		if (os.contains("mvs"))
			return "MVS";
		if (os.length() == 0)
			return "Undefined";
		// Any other non-empty name, such as linux or aix, counts as Unix.
		return "Unix";
	}

	/**
	 * Returns AIX (5) on AIX and 0 on every other system.
	 */
	public static int getOS()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("aix") ? AIX : 0;
	}
}

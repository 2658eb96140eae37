/*
 * Parses a dotted version string of up to three whole numbers into an immutable value, throwing
 * ParseException on null, too many parts or a part that is not a number.
 */
package com.ralnoro.util;

import java.text.ParseException;

/**
 * A software version "major[.minor[.micro]]"; missing parts are 0.
 */
public class UsageVersion {

	private final int majorVersion;
	private final int minorVersion;
	private final int microVersion;

	private UsageVersion(int majorVersion, int minorVersion, int microVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.microVersion = microVersion;
	}

	public static UsageVersion parseVersion(String version) throws ParseException {
		if (null == version) {
			throw new ParseException("No version", 0);
		}
		// The -1 limit keeps empty trailing parts, so "1." splits into "1" and "" and then fails
		// on the empty part instead of passing as 1.
		String[] parts = version.trim().split("\\.", -1);
		if (parts.length > 3) {
			throw new ParseException("More than three parts in version '" + version + "'", 0);
		}
		// Slots with no part stay 0, so "2.5" gives 2.5.0.
		int[] numbers = new int[3];
		for (int i = 0; i < parts.length; i++) {
			try {
				// Integer.parseInt accepts a leading sign, so parts such as "-1" or "+2" pass.
				numbers[i] = Integer.parseInt(parts[i]);
			} catch (NumberFormatException e) {
				throw new ParseException("Part " + (i + 1) + " of version '" + version + "' is not a number", i);
			}
		}
		return new UsageVersion(numbers[0], numbers[1], numbers[2]);
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public int getMicroVersion() {
		return microVersion;
	}
}

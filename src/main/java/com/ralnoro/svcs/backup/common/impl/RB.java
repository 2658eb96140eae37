package com.ralnoro.svcs.backup.common.impl;

import com.ralnoro.util.RBBase;

import java.util.Locale;

/**
 * Messages of this package, read from the "Resources" bundle beside it.
 */
public final class RB extends RBBase
{
	/**
	 * One shared instance, created when the class loads, serves every static lookup.
	 */
	private static RB rb = new RB();

	public RB()
	{
		super("Resources");
	}

	public static String getStringResource(String key)
	{
		return rb._getStringResource(key);
	}

	/**
	 * Same bundle as above, looked up for the given locale instead of the default one.
	 */
	public static String getStringResource(String key, Locale loc)
	{
		return rb._getStringResource(key, loc);
	}
}

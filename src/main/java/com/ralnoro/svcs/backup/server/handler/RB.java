package com.ralnoro.svcs.backup.server.handler;

import com.ralnoro.util.RBBase;

/**
 * Messages of this package, read from the "Resources" bundle beside it.
 */
public final class RB extends RBBase
{
	/**
	 * One shared instance backs every static lookup in this package.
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
}
